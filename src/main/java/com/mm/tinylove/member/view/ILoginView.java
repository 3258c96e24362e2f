/*
 * Callbacks a login screen receives about authorization, login and city-switch outcomes.
 */
package com.mm.tinylove.member.view;

import com.mm.tinylove.ITinyBaseView;

public interface ILoginView extends ITinyBaseView {
	void authSuccess();
	void authFailed();
	void loginSuccess();
	void loginFailed();
	
	void switchCitySucc();
}
