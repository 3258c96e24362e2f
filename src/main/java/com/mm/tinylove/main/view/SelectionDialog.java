/*
 * A dialog pinned to the bottom of the screen whose buttons are rebuilt by one of three setters,
 * each first clearing function_container. The String[] setter tags each button with its title and
 * reports clicks through listener2. The two list setters tag each view with its index and report
 * through listener. Every click dismisses the dialog before any listener is told, and a listener
 * that is not set makes the click only dismiss.
 */
package com.mm.tinylove.main.view;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mm.tinylove.R;
import com.mm.tinylove.widgets.BaseDialog;

import java.util.List;

/**底部弹出的选择对话框
 */
public class SelectionDialog extends BaseDialog {
	private OnSelectionDialogClickListener listener;
	private OnSelectionDialogClickListener2 listener2;

	private LinearLayout functionContainer;

	public SelectionDialog(Context context, int resourceId) {
		super(context, resourceId);

		getWindow().setGravity(Gravity.BOTTOM);

		functionContainer = (LinearLayout) findViewById(R.id.function_container);
	}

	/**
	 * Buttons here are 100 pixels high and carry their title as the tag, which
	 * onFuntionBtnClickListener2 casts back to String.
	 */
	public void setSelectionResource(String[] functionBtnTitles) {
		functionContainer.removeAllViews();
		for (String title : functionBtnTitles) {
			Button button = new Button(getContext());
			button.setText(title);
			button.setTextSize(21);
			button.setOnClickListener(onFuntionBtnClickListener2);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 100);
			button.setTag(title);
			functionContainer.addView(button, lp);

		}
	}

	/**
	 * The tags are 0-based positions in the list order, and button height wraps the text.
	 */
	public void setSelectionResources(List<String> functionBtnTitles) {
		functionContainer.removeAllViews();
		int index = 0;
		for (String title : functionBtnTitles) {
			Button button = new Button(getContext());
			button.setText(title);
			button.setTextSize(21);
			button.setOnClickListener(onFuntionBtnClickListener);
			button.setTag(index);

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			functionContainer.addView(button, lp);
			index++;
		}
	}

	/**
	 * The caller's views are added as they are; any click listener or tag they already had is
	 * replaced by the index listener and tag.
	 */
	public void setSelectionResource(List<View> views) {
		functionContainer.removeAllViews();
		int index = 0;
		for (View view : views) {
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, 100);
			view.setOnClickListener(onFuntionBtnClickListener);
			view.setTag(index);
			functionContainer.addView(view, lp);
			index++;
		}
	}

	/**
	 * The tag is cast to Integer, which holds only for views tagged by the two index-based
	 * setters.
	 */
	private View.OnClickListener onFuntionBtnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if(listener != null){
				Integer index = (Integer) v.getTag();
				listener.onFunctionBtnClick(index);
			}
		}
	};
	
	private View.OnClickListener onFuntionBtnClickListener2 = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
			if(listener2 != null){
				listener2.onFunctionBtnClick((String) v.getTag());
			}
		}
	};

	public void setOnSelectionDialogClickListener2(
			OnSelectionDialogClickListener2 listener) {
		this.listener2 = listener;
	}

	public void setOnSelectionDialogClickListener(
			OnSelectionDialogClickListener listener) {
		this.listener = listener;
	}

	public interface OnSelectionDialogClickListener {
		public void onFunctionBtnClick(int id);
	}
	
	public interface OnSelectionDialogClickListener2 {
		public void onFunctionBtnClick(String content);
	}
}
