// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run delivers tokens and messages to the app's HmsMessageService subclass itself; there is no push server here.
package com.huawei.hms.aaid;

import android.content.Context;

import com.huawei.hms.common.ApiException;

/** Without HMS on the device there is no token: asking for one fails as HMS does then. */
public class HmsInstanceId {
    private static final HmsInstanceId INSTANCE = new HmsInstanceId();

    public static HmsInstanceId getInstance(Context context) { return INSTANCE; }

    public String getToken(String appId, String scope) throws ApiException {
        throw new ApiException(907135000, "HMS core not available");
    }

    public void deleteToken(String appId, String scope) throws ApiException {
        throw new ApiException(907135000, "HMS core not available");
    }
}
