/*
 * A dialog that shows a grid of colors from ColorAdapter and passes the clicked color to a
 * listener before closing.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.mm.tinylove.Constants;
import com.mm.tinylove.R;
import com.mm.tinylove.widgets.BaseDialog;

public class BgColorSelectorDialog extends BaseDialog {
	
	public interface ColorSelectionEvent{
		void colorSelected(int color);
	}
	
	private ColorAdapter adapter;
	private GridView colorGridView;
	private Resources resource;
	private ColorSelectionEvent listener ;
	
	public void setListener(ColorSelectionEvent l) {
		this.listener = l;
	}

	public BgColorSelectorDialog(Context context, int layout) {
		super(context, layout);
		this.resource = context.getResources();
		adapter = new ColorAdapter(context);
		colorGridView = (GridView) findViewById(R.id.color_gridview);
		colorGridView.setOnItemClickListener(onItemClickListener);
		colorGridView.setAdapter(adapter);
	}
	
	private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Without a listener a click does nothing and the dialog stays open. position indexes
			// Constants.bgColorList, so the adapter must keep the same order. The listener
			// receives the resolved color value, not the resource id.
			if (listener != null) {
				listener.colorSelected(resource.getColor(Constants.bgColorList[position]));
				dismiss();
			}
		}
	};
}
