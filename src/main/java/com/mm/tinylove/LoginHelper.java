/*
 * Builds an IMEI-type login request from device identity: unique phone ID as uid, Android ID as
 * device ID, and the application's default dpi.
 */
package com.mm.tinylove;

import com.mm.exchange.proto.ExAccount;
import com.mm.tinylove.utils.PhoneInfo;

public class LoginHelper {

    public static ExAccount.ExLogin buildIMEILogin() {
        return ExAccount.ExLogin.newBuilder()
                .setUid(PhoneInfo.getUniqPhoneID())
                .setLogintype(ExAccount.ExLogin.LoginType.IMEI)
                .setDpi(TinyLoveApplication.getDefaultDpi())
                .setDevid(PhoneInfo.getAndroidId())
                .build();
    }
}
