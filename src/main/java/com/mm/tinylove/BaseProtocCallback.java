/*
 * Supplies app-wide default handling for the network-failure and token-expiry callbacks of
 * ProtocCallback. The class stays abstract, so subclasses supply whatever else ProtocCallback
 * leaves open. Both failures show a toast from a string resource and are logged. An expired token
 * also sends the user to the login screen with a relogin flag.
 */
package com.mm.tinylove;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.member.view.LoginActivity;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseProtocCallback<T> extends ProtocCallback<T> {
	Context context;
	public static Logger LOG = LoggerFactory.getLogger(BaseProtocCallback.class);

	public BaseProtocCallback(Context context) {
		this.context = context;
	}

	@Override
	public void onNetworkException(Throwable t) {
		makeToast(R.string.net_work_error);
		LOG.error("Network Exception", t);
	}

	@Override
	public void onTokenExpired() {
		LOG.error("onTokenExpired");
		makeToast(R.string.logout_exception);
		// A finishing or non-Activity context gets only the toast and the log; the login screen is
		// not started from it.
		if (context instanceof Activity && !((Activity)context).isFinishing()) {
			Intent intent = new Intent(context, LoginActivity.class);
			intent.putExtra("relogin", true);
			context.startActivity(intent);
		}
	}
	
	public void makeToast(String content) {
		ToastHelper.makeToast(content);
	}
	
	public void makeToast(int resourceId) {
		ToastHelper.makeToast(resourceId);
	}
}
