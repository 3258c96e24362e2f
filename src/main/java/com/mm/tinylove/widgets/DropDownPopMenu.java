/*
 * Popup that lists strings through a DropDownAdapter and closes after a tap. It owns the string
 * list the adapter reads, so setResources replaces the contents in place and then notifies the
 * adapter. A tap goes to one of two listeners, by index or by text, and the popup then dismisses.
 */
package com.mm.tinylove.widgets;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.mm.tinylove.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class DropDownPopMenu extends PopupWindow{
	
	/**
	 * This is the same list instance the adapter holds; assigning a new list to the field would
	 * leave the adapter reading the old one.
	 */
	List<String> resources = new ArrayList<String>();
	ListView menuListView;
	DropDownAdapter adapter;

	public DropDownPopMenu(Context context) {
		super(context);
		View view = LayoutInflater.from(context).inflate(
				R.layout.drop_down_pop_layout, null);
		setContentView(view);
		// Focusable, so the popup takes input while it is shown.
		setFocusable(true);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 实例化一个ColorDrawable颜色为透明
		ColorDrawable dw = new ColorDrawable(0xfafafa);
		// 设置弹出窗体的背景
		this.setBackgroundDrawable(dw);
		adapter = new DropDownAdapter(context, resources);
		adapter.setListener(adapterListener);
		menuListView = (ListView) view.findViewById(R.id.drop_down_listview);
		menuListView.setAdapter(adapter);
	}

	public void setResources(Collection<String> resources) {
		this.resources.clear();
		this.resources.addAll(resources);
		this.adapter.notifyDataSetChanged();
	}

	private DropDownAdapter.DropDownEventListener adapterListener = new DropDownAdapter.DropDownEventListener() {
		@Override
		public void itemClick(int position, String itemText) {
			// The index listener takes precedence, and the text listener gets the tap only when no
			// index listener is set; dismiss runs in every case.
			if (DropDownPopMenu.this.listener != null) {
				DropDownPopMenu.this.listener.onFunctionBtnClick(position);
			}else if(DropDownPopMenu.this.dropDownItemClickListener != null){
				DropDownPopMenu.this.dropDownItemClickListener.onFunctionBtnClick(itemText);
			}
			dismiss();
		}
	};

	private OnSelectionDialogClickListener listener;

	public void setListener(OnSelectionDialogClickListener listener) {
		this.listener = listener;
	}

	public interface OnSelectionDialogClickListener {
		public void onFunctionBtnClick(int position);
	}
	
	private DropDownItemClickListener dropDownItemClickListener;

	public void setDropDownItemClickListener(DropDownItemClickListener listener) {
		this.dropDownItemClickListener = listener;
	}
	public interface DropDownItemClickListener {
		public void onFunctionBtnClick(String content);
	}

}
