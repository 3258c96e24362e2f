/*
 * Starts Sina Weibo authorization with the presenter's inherited context. It reports completion as
 * authSuccess and cancellation as authFailed to the login view; the returned Bundle is not read.
 */
package com.mm.tinylove.member.presenter;

import android.content.Context;
import android.os.Bundle;

import com.mm.tinylove.base.TinyBasePresenter;
import com.mm.tinylove.member.view.ILoginView;
import com.sina.weibo.sdk.auth.WeiboAuth;

/**
 * Third-party sign-in for the login screen; the outcome goes to the view.
 */
public class Authorization extends TinyBasePresenter {
	private ILoginView loginView;

	public Authorization(Context context, ILoginView view) {
		super(context, view);
		this.loginView = view;
	}

	public void sinaOauth() {
		new WeiboAuth(context).authorize(new WeiboAuth.WeiboAuthListener() {
			@Override
			public void onComplete(Bundle values) {
				loginView.authSuccess();
			}

			@Override
			public void onCancel() {
				loginView.authFailed();
			}
		});
	}
}
