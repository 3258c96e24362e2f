/*
 * Adapts a list of strings to drop-down rows and reports taps to one listener. The list is held by
 * reference, so changes its owner makes show after notifyDataSetChanged. getView inflates a row
 * only when no recycled view is given, styles it by position, and wires a shared click handler
 * that maps the tapped text back to its index.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mm.tinylove.R;

import java.util.List;

public class DropDownAdapter extends BaseAdapter {

	List<String> texts;
	LayoutInflater inflater;
	Resources resources;

	public DropDownAdapter(Context context, List<String> texts){
		this.inflater = LayoutInflater.from(context);
		this.texts = texts;
		this.resources = context.getResources();
	}

	@Override
	public int getCount() {
		return texts.size();
	}

	@Override
	public Object getItem(int position) {
		return texts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every item has id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DropDownViewHolder holder;
		if (convertView == null) {
			holder = new DropDownViewHolder();
			// Inflated without a parent, so the row root's own layout attributes are not applied.
			convertView = inflater.inflate(R.layout.drop_down_adapter, null);
			holder.menuView = convertView.findViewById(R.id.menu_view);
			holder.menuView.setOnClickListener(onClickListener);
			holder.tx = (TextView) convertView.findViewById(R.id.menu_value);
			// The holder is also tagged on menuView, because the click handler receives menuView,
			// not the row.
			holder.menuView.setTag(holder);
			holder.divider = convertView.findViewById(R.id.divider);
			convertView.setTag(holder);
		} else {
			holder = (DropDownViewHolder) convertView.getTag();
		}
		holder.tx.setText(texts.get(position));
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) holder.menuView.getLayoutParams();
		int padding_lr = (int) resources.getDimension(R.dimen.drop_item_menu_padding_lr);
		int padding_tb = (int) resources.getDimension(R.dimen.drop_item_menu_padding_tb);
		// The last row gets the bottom background, no divider and a bottom margin, the first row a
		// top background and top margin, and the others the middle style. A single item counts as
		// last, so it gets only the bottom style.
		if (position == texts.size() - 1) {
			holder.divider.setVisibility(View.GONE);
			holder.menuView.setBackgroundResource(R.drawable.bg_drop_menu_bottom_selector);
			lp.setMargins(padding_lr, 0, padding_lr, padding_lr);
		} else {
			holder.divider.setVisibility(View.VISIBLE);
			if (position == 0) {
				holder.menuView.setBackgroundResource(R.drawable.bg_drop_menu_top_selector);
				lp.setMargins(padding_lr, padding_tb, padding_lr, 0);
			} else {
				holder.menuView.setBackgroundResource(R.drawable.bg_drop_menu_middle_selector);
				lp.setMargins(padding_lr, 0, padding_lr, 0);
			}
		}
		holder.menuView.setLayoutParams(lp);
		return convertView;
	}

	private class DropDownViewHolder {
		View menuView;
		TextView tx;
		View divider;

	}

	private View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			DropDownViewHolder holder = (DropDownViewHolder) v.getTag();
			String text = holder.tx.getText().toString();
			// The index is found by text, so with duplicate strings every copy reports the first
			// copy's position.
			int index = texts.indexOf(text);
			// Taps made before setListener is called do nothing.
			if (listener != null) {
				listener.itemClick(index, text);
			}
		}
	};

	public void setListener(DropDownEventListener listener) {
		this.listener = listener;
	}

	DropDownEventListener listener;

	public interface DropDownEventListener {
		void itemClick(int position, String itemText);
	}

}
