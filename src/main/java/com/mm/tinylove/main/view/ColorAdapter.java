/*
 * Backs a grid of colour swatches, one per colour resource id in Constants.bgColorList. The
 * position is both the item id and the index into that array.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.mm.tinylove.Constants;
import com.mm.tinylove.R;

/**
 * One swatch (color_image) per entry of Constants.bgColorList.
 */
public class ColorAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Resources resources;

	public ColorAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public int getCount() {
		return Constants.bgColorList.length;
	}

	@Override
	public Object getItem(int position) {
		// Returns the colour resource id, not a colour value.
		return Constants.bgColorList[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled view when there is one, inflating only when the grid has none.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.color_adapter, parent, false);
		}
		convertView.findViewById(R.id.color_image).setBackgroundColor(
				resources.getColor(Constants.bgColorList[position]));
		return convertView;
	}
}
