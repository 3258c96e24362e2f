/*
 * A grid adapter over a list of strings that its caller owns. Each cell inflates two buttons: one
 * shows the entry, and one is a switch button that appears only at the last position. The text
 * colour of the entry button comes from the palette chosen by colorType and from the position
 * modulo 3. A click on either button passes that button's own text to the registered
 * SelectionItemEventListener.
 */
package com.mm.tinylove.main.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;

import com.mm.tinylove.R;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**角色选择列表adapter
 */
public class SelectionAdapater extends BaseAdapter {
	/**
	 * The list is kept by reference; the owner changes it and must call notifyDataSetChanged for
	 * the grid to update.
	 */
	private List<String> selectionList;
	private LayoutInflater inflater;
	private SelectionItemEventListener listener;
	private Resources resources ;


	static Logger LOG = LoggerFactory.getLogger(SelectionAdapater.class);
	
	/**
	 * Defaults to 0, which matches no palette case, so cells stay black until setColorType is
	 * called.
	 */
	private int colorType;
	public static final int MULTICOLOR = 2; //多彩样式
	public static final int MALE_COLOR = 3; //蓝色样式
	public static final int FEMALE_COLOR = 4; //粉色样式

	
	public void setColorType(int colorType) {
		this.colorType = colorType;
	}
	
	public SelectionAdapater(Context context,List<String> contentList) {
		this.selectionList = contentList;
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public int getCount() {
		
		return selectionList.size();
	}

	@Override
	public Object getItem(int position) {
		return selectionList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item reports id 0, so the ids cannot tell items apart.
		return 0;
	}


	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		SelectionHolder holder;
		// Listeners are attached only when a view is first inflated; recycled views keep theirs
		// through the holder in the tag.
		if(convertView == null) {
			holder = new SelectionHolder();
			convertView = inflater.inflate(R.layout.selection_adapter, null);
			holder.contentValue = (Button) convertView.findViewById(R.id.content_field);
			holder.contentValue.setOnClickListener(onClickListener);
			
			holder.changeBtn = (Button) convertView.findViewById(R.id.switch_btn);
			holder.changeBtn.setOnClickListener(onClickListener);
			
			convertView.setTag(holder);
		}else {
			holder = (SelectionHolder) convertView.getTag();
		}
		
		// On an empty list getCount() - 1 is -1, which no position matches.
		if(position == getCount() - 1){
			holder.contentValue.setVisibility(View.GONE);
			holder.changeBtn.setVisibility(View.VISIBLE);
		}else{
			holder.contentValue.setVisibility(View.VISIBLE);
			holder.changeBtn.setVisibility(View.GONE);
		}
		
		
		// The fallback when colorType is none of the three palettes.
		int color = android.R.color.black;
		switch (colorType) {
		case MULTICOLOR:
			// Colours repeat every three cells starting from row_3: position 0 gets row_3, 1 gets
			// row_1, 2 gets row_2, 3 gets row_3 again.
			if(position % 3 == 1) {
				color = R.color.state_color_row_1;
			}else if(position % 3 == 2) {
				color = R.color.state_color_row_2;
			}else {
				color = R.color.state_color_row_3;
			}
			break;
		case MALE_COLOR:
			if(position % 3 == 1) {
				color = R.color.male_color_row_1;
			}else if(position % 3 == 2) {
				color = R.color.male_color_row_2;
			}else {
				color = R.color.male_color_row_3;
			}
			break;
		case FEMALE_COLOR:
			if(position % 3 == 1) {
				color = R.color.female_color_row_1;
			}else if(position % 3 == 2) {
				color = R.color.female_color_row_2;
			}else {
				color = R.color.female_color_row_3;
			}
			break;
		default:
			break;
		}
		

		// Only the entry button is coloured; the switch button keeps the colour from its layout.
		holder.contentValue.setTextColor(resources.getColor(color));
		
		// The text is set even on the last cell, where the entry button is hidden.
		holder.contentValue.setText(selectionList.get(position));
		
		return convertView;
	}
	
	public void setListener(SelectionItemEventListener listener) {
		this.listener = listener;
	}
	
	public interface SelectionItemEventListener{
		void itemClick(String content);
	}
	
	
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// The listener gets the button text, not the position, and it must be set before any
			// cell is clicked.
			listener.itemClick(((Button)v).getText().toString());
		}
	};
	
	private class SelectionHolder{
		Button contentValue;
		Button changeBtn;
	}



	
}
