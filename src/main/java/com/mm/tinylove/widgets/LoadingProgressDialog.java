/*
 * Dialog that inflates the given layout and adds it as content filling the window.
 */
package com.mm.tinylove.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class LoadingProgressDialog extends Dialog{

	public LoadingProgressDialog(Context context, int theme, int layout) {
		super(context);
		// The theme is set on the dialog's context after construction, not passed to the Dialog
		// constructor.
		this.getContext().setTheme(theme);
		View view = LayoutInflater.from(context).inflate(layout, null);
		this.addContentView(view, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

    
}
