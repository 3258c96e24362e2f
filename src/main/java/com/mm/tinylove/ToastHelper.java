/*
 * Shows short messages in a custom tip layout, using the application context from
 * TinyLoveApplication.getInstance(), so the application must already be created. Only the latest
 * toast is kept, and showing a new one cancels the one before it.
 */
package com.mm.tinylove;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ToastHelper {

    /**
     * The only reference to the most recently shown toast, which makeToast and cancelLastToast use
     * to cancel it.
     */
    static Toast mLastToast = null;

    static Logger LOG = LoggerFactory.getLogger(ToastHelper.class);

    public static void makeToast(final String content) {
        Context ctx = TinyLoveApplication.getInstance().getApplicationContext();

        // Null or empty text shows nothing and leaves the previous toast on screen.
        if (!TextUtils.isEmpty(content)) {
            if (mLastToast != null) {
                mLastToast.cancel();
            }
            View tipView =  LayoutInflater.from(ctx).inflate(R.layout.tip_layout,null);
            TextView tipValue = (TextView) tipView.findViewById(R.id.tip_value);
            tipValue.setText(content);
            mLastToast = new Toast(ctx);
            mLastToast.setView(tipView);
            mLastToast.show();
        }


    }

    public static void cancelLastToast() {
        if (mLastToast != null) {
            mLastToast.cancel();
            mLastToast = null;
        }
    }

    public static void makeToast(int res) {
        makeToast(TinyLoveApplication.getInstance().getApplicationContext().getString(res));
    }

    /**
     * The args fill the format placeholders of the string resource before it is shown.
     */
    public static void makeToast(int res, Object... args) {
        makeToast(TinyLoveApplication.getInstance().getApplicationContext().getString(res, args));
    }


}
