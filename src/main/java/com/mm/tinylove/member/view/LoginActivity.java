/*
 * Login screen whose button handlers start either an IMEI login or a Weibo authorization, the
 * latter through an Authorization presenter built with this activity. The IMEI path builds a login
 * request, sends it through the application's user object and gets a future. When that future
 * succeeds, the returned access token is saved and the screen closes. Server and network errors
 * reach the user through showResult, by way of the shared LoginCallback base.
 */
package com.mm.tinylove.member.view;

import android.os.Bundle;
import android.view.View;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExAccount;
import com.mm.tinylove.LoginHelper;
import com.mm.tinylove.MSPreferenceManager;
import com.mm.tinylove.R;
import com.mm.tinylove.TinyBaseActivity;
import com.mm.tinylove.TinyLoveApplication;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.member.presenter.Authorization;

public class LoginActivity extends TinyBaseActivity implements ILoginView {
	private Authorization author;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_layout);
		author = new Authorization(this, 
				this);
	}
	
	/**IMEI登录，成功后保存access token并关闭页面*/
	public void imeiLogin(View view){
		ExAccount.ExLogin login = LoginHelper.buildIMEILogin();
		IUser user = TinyLoveApplication.getInstance().getUser_2();
		ListenableFuture<ExAccount.ExLoginRet> loginRet = user.login(login);
		LoginCallback<ExAccount.ExLoginRet> callback = new LoginCallback<ExAccount.ExLoginRet>(){

			@Override
			public void onSucessResult(ExAccount.ExLoginRet result) {
				MSPreferenceManager.saveAccessToken(result.getAccessToken());
				// The token is saved before finish(), so it is stored by the time the screen
				// closes.
				finish();
			}
		};
		// The callback runs once the login future completes, whether it succeeds or fails.
		Futures.addCallback(loginRet, callback);
	}
	
	/**微博快捷绑定*/
	public void weiboLogin(View view){
		author.sinaOauth();
	}
	
	public void qqLogin(View view){
		
	}
	
	public void weixinLogin(View view){
		
	}

	@Override
	public void authSuccess() {
		
	}

	@Override
	public void authFailed() {
		
	}

	@Override
	public void loginSuccess() {
		
	}

	@Override
	public void loginFailed() {
		
	}

	/**
	 * Shared failure handling for login futures: an expired token is ignored, server errors show
	 * the exception message, and network failures show a fixed prompt. Subclasses supply only
	 * onSucessResult.
	 */
	abstract class LoginCallback<T> extends ProtocCallback<T>{

		@Override
		public void onTokenExpired() {}

		@Override
		public void onTyError(Throwable t) {
			showResult("服务器异常 "+t.getMessage());
		}
		@Override
		public void onNetworkException(Throwable t) {
			showResult("网络异常, 请检查网络");
		}
	}

	@Override
	public void switchCitySucc() {
	}
	
}
