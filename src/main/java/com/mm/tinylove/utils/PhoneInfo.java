package com.mm.tinylove.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.mm.tinylove.TinyLoveApplication;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Screen and device identity values, read from the application context.
 */
public class PhoneInfo {

	static Logger LOG = LoggerFactory.getLogger(PhoneInfo.class);

	/**
	 * Returns the density scale factor, not dots per inch. For example, 2.0 means one dp is two
	 * pixels.
	 */
	public static float getDpi(Activity activity) {
		return activity.getResources().getDisplayMetrics().density;
	}

	public static int getScreenWidth() {
		// Width in pixels for the current orientation.
		return TinyLoveApplication.getInstance().getResources().getDisplayMetrics().widthPixels;
	}

	public static String getAndroidId() {
		return Settings.Secure.getString(TinyLoveApplication.getInstance().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	/**
	 * The telephony device id (IMEI); the Android ID when the device has none or may not read it.
	 */
	public static String getUniqPhoneID() {
		// The Android ID is also used when the device id is null.
		String id = null;
		try {
			TelephonyManager tm = (TelephonyManager) TinyLoveApplication.getInstance()
					.getSystemService(Context.TELEPHONY_SERVICE);
			id = tm.getDeviceId();
		} catch (SecurityException e) {
			LOG.warn("device id not readable", e);
		}
		return id != null ? id : getAndroidId();
	}
}
