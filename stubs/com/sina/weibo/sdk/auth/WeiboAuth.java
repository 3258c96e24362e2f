package com.sina.weibo.sdk.auth;

import android.content.Context;
import android.os.Bundle;

/**
 * Stands in for the Weibo SDK sign-in, which is not available here: authorize always reports that
 * the sign-in was cancelled. It never reports success and never gives a token.
 */
public class WeiboAuth {

	public interface WeiboAuthListener {
		void onComplete(Bundle values);

		void onCancel();
	}

	public WeiboAuth(Context context) {
	}

	public void authorize(WeiboAuthListener listener) {
		listener.onCancel();
	}
}
