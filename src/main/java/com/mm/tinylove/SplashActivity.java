/*
 * Shows the splash screen while signing the user in and preloading data, then hands over to
 * MainActivity. onCreate starts a minimum-display sleep and calls init. init either performs a
 * login built by LoginHelper and saves the returned token, or installs an already saved token as a
 * global HTTP header. Both paths end in transformToMain, which waits until the sleep and the mood
 * preload have both finished, then opens MainActivity and finishes.
 */
package com.mm.tinylove;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;
import com.mm.exchange.proto.ExAccount.ExLogin;
import com.mm.exchange.proto.ExAccount.ExLoginRet;
import com.mm.tinylove.ins.IUser;
import com.mm.tinylove.ins.http.ProtocHttp;
import com.mm.tinylove.ins.imp.DefaultUser;
import com.mm.tinylove.ins.imp.ProtocCallback;
import com.mm.tinylove.ins.imp.Tasks;
import com.mm.tinylove.main.view.MainActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SplashActivity extends Activity {
	static Logger LOG = LoggerFactory.getLogger(SplashActivity.class);
	/**
	 * minimum time the splash stays visible, in milliseconds
	 */
	static final long TIME_TO_SHOW_SPLASH_MILL = 1500;

	ListenableFuture<?> doSleep;
    ListenableFuture<?> preLoadCache;
    /**
     * Read from the relogin intent extra; when true, a successful load finishes the splash without
     * starting MainActivity.
     */
    boolean relogin;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TinyLoveApplication.setDefaultImageParams(this);

		relogin = getIntent().getBooleanExtra("relogin", false);
		// Started before login, so the minimum display time runs alongside the network work
		// instead of after it.
		doSleep = Tasks.newSleepTask(TIME_TO_SHOW_SPLASH_MILL, TimeUnit.MILLISECONDS);
        init();
	}

	private void init() {
		String accessToken = MSPreferenceManager.getAccessToken();
		if (Strings.isNullOrEmpty(accessToken)) {
			imeiLogin();
		} else {
			// a saved token is reused without logging in again
			tokenLogin(accessToken);
		}
	}

    public void imeiLogin() {
		ExLogin login = LoginHelper.buildIMEILogin();

		final IUser user = TinyLoveApplication.getInstance().getUser_2();

		ListenableFuture<ExLoginRet> loginRet = user.login(login);
		LoginCallback<ExLoginRet> callback = new LoginCallback<ExLoginRet>() {
			@Override
			public void onSucessResult(ExLoginRet result) {
				// Saving the token sends the next launch down the token path in init.
				MSPreferenceManager.saveAccessToken(result.getAccessToken());
				transformToMain();
			}
		};

		Futures.addCallback(loginRet, callback);
	}

	public void tokenLogin(String accessToken) {
		// Later ProtocHttp requests carry the saved token as access_token; the token is not
		// checked with the server here.
		ProtocHttp.setGlobalHeaders(ImmutableMap.of("access_token", accessToken));
		transformToMain();
	}

	private void transformToMain() {
        // The cast requires getUser_2 to return a DefaultUser, since preLoadMoods is called on
        // that type.
        DefaultUser user = (DefaultUser) TinyLoveApplication.getInstance().getUser_2();
        preLoadCache = user.preLoadMoods();
		ArrayList<ListenableFuture<?>> allFuture = Lists.<ListenableFuture<?>> newArrayList(doSleep,
                preLoadCache);
        // successfulAsList completes once both futures finish, even if one fails, with failed
        // entries as null, so a failed preload still reaches onSucessResult after at least
        // TIME_TO_SHOW_SPLASH_MILL.
        Futures.addCallback(Futures.successfulAsList(allFuture), new BaseProtocCallback<List<?>>(this) {
            @Override
            public void onSucessResult(List<?> result) {
                if (!relogin) {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                }
                finish();
            }
            @Override
            public void onNetworkException(Throwable t) {
                super.onNetworkException(t);
                // This path opens MainActivity whatever relogin holds.
                startActivity(new Intent(SplashActivity.this, MainActivity.class));
                finish();
            }
        });
	}

	/**
	 * Only a network failure closes the splash; token expiry and server errors show a toast and
	 * leave it open.
	 */
	abstract class LoginCallback<T> extends ProtocCallback<T> {

		@Override
		public void onTokenExpired() {
			showResult(getString(R.string.login_fail_token_expire));
		}

		@Override
		public void onTyError(Throwable t) {
			showResult(getString(R.string.server_error, t.getMessage()));
		}

		@Override
		public void onNetworkException(Throwable t) {
			showResult(getString(R.string.net_work_error));
			finish();
		}

	}

	public void showResult(String info) {
		ToastHelper.makeToast(info);
	}
}
