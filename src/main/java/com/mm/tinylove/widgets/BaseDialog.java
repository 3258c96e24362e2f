/*
 * Dialog that shows the given layout resource with the app's dialog theme and window animation,
 * sized to the screen width that PhoneInfo reports.
 */
package com.mm.tinylove.widgets;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.view.WindowManager;

import com.mm.tinylove.R;
import com.mm.tinylove.utils.PhoneInfo;

public class BaseDialog extends Dialog {

	public BaseDialog(Context context, int resId) {
		super(context, R.style.Theme_dialog);
		this.setContentView(resId);
		this.getWindow().setWindowAnimations(R.style.Theme_selection_dialog);
		Window dialogWindow = this.getWindow();
		WindowManager.LayoutParams lp = dialogWindow.getAttributes();
		lp.width = PhoneInfo.getScreenWidth();
		dialogWindow.setAttributes(lp);
	}

}
