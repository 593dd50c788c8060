package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Sends the app's data to the site server: the device's push tokens (Huawei, Amazon) for the logged-in person. */
public class SlitteDataConnector {
    private static final String TAG = SlitteDataConnector.class.getSimpleName();
    private static final String SITE_API = "https://sites.appvendor.example/v1/sites/";
    private static final OkHttpClient CLIENT = new OkHttpClient();

    /** Posts the stored push tokens; false when nobody is logged in or the server refuses. */
    public boolean saveDeviceToken() {
        Context context = SlitteApp.Companion.getAppContext();
        String token = LoginManager.Companion.getInstance().getCurrentToken();
        if (context == null || token == null) return false;
        try {
            JSONObject body = new JSONObject()
                    .put("deviceId", Preferences.getPreference(context, SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null))
                    .put("huaweiToken", Preferences.getPreference(context, "PREFERENCES_HUAWEI_TOKEN", null))
                    .put("amazonRegistrationId", Preferences.getPreference(context, "PREFERENCES_AMAZON_REGISTRATION_ID", null));
            Request request = new Request.Builder()
                    .url(ServerSetting.url(SITE_API + SlitteApp.Companion.getSiteID() + "/push/registration"))
                    .header("Authorization", "Bearer " + token)
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
            try (Response response = CLIENT.newCall(request).execute()) {
                return response.isSuccessful();
            }
        } catch (Exception e) {
            Log.w(TAG, e, "saveDeviceToken failed", new LogData());
            return false;
        }
    }
}
