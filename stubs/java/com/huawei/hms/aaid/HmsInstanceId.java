// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

/** The device's push token is the one a run gives (system property {@code hms.token}); without HMS asking fails. */
public class HmsInstanceId {
    private static final HmsInstanceId INSTANCE = new HmsInstanceId();

    public static HmsInstanceId getInstance(Context context) { return INSTANCE; }

    public String getToken(String appId, String scope) throws ApiException {
        String token = System.getProperty("hms.token");
        if (token == null) throw new ApiException(907135000, "HMS core not available");
        return token;
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        if (System.getProperty("hms.token") == null) throw new ApiException(907135000, "HMS core not available");
    }
}
