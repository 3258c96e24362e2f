/*
 * Maps each client-side result state to a numeric code and an Android string resource for its
 * message. The static int fields copy four of the enum's codes at class load: OK is 0, UNKOWN is
 * -1, NET_ERROR is -3 and UNKOWN_EXCEPTION is -4. NO_CODE (-2) has no int alias.
 */
package com.mm.network;

import com.mm.tinylove.R;

public final class HttpCode {
	public static String ERROR_CODE = "errorCode";
	public static String ERROR_MSG = "errorMsg";
	public static int OK = Code.OK.getCode();
	public static int UNKOWN = Code.UNKOWN.getCode();
	public static int NET_ERROR = Code.NET_ERROR.getCode();
	public static int UNKOWN_EXCEPTION = Code.UNKOWN_EXCEPTION.getCode();
	public static String CODE_NETUNCONNECT = "network_unconnect";

	public static enum Code {
		OK(0, R.string.code_ok),
		UNKOWN(-1, R.string.code_unkown),
		NO_CODE(-2, R.string.code_no_code),
		NET_ERROR(-3, R.string.code_net_error),
		UNKOWN_EXCEPTION(-4, R.string.code_unkown_exception);
		private int code;
		private int resId;

		private Code(int code, int resId) {
			this.code = code;
			this.resId = resId;
		}

		public int getCode() {
			return code;
		}

		public int getResId() {
			return resId;
		}
		
	}
}
