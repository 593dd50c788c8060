package com.Renrivo.android.slitte.network;

import android.content.Context;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import com.Renrivo.android.chayns.calls.action.general.UploadImageCall;
import com.Renrivo.android.slitte.events.OnChoosePictureEvent;
import com.Renrivo.android.slitte.events.OnFileUploadResultEvent;
import com.Renrivo.android.slitte.utils.events.EventBus;

import org.json.JSONObject;

import java.io.File;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends the app's data to the site server: the device's push tokens (Huawei, Amazon) for the logged-in person, a
 * push's button or typed reply; and
 * hands picked pictures and files on (a file is uploaded to the server the page names).
 */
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

    /** Posts a push's button (with its action type) or typed reply, with the push it answers, to the site's push backend. */
    public void sendPushAction(String jsonPush, int buttonId, int actionType, String reply) {
        String token = LoginManager.Companion.getInstance().getCurrentToken();
        try {
            JSONObject body = new JSONObject().put("buttonId", buttonId).put("actionType", actionType).put("reply", reply)
                    .put("push", jsonPush == null ? null : new JSONObject(jsonPush));
            Request.Builder request = new Request.Builder()
                    .url(ServerSetting.url(SITE_API + SlitteApp.Companion.getSiteID() + "/push/action"))
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json")));
            if (token != null) request.header("Authorization", "Bearer " + token);
            CLIENT.newCall(request.build()).execute().close();
        } catch (Exception e) {
            Log.w(TAG, e, "sendPushAction failed", new LogData().add("buttonId", buttonId));
        }
    }

    /** A taken or chosen picture goes to the page that asked for it (null: none). */
    public void sendTakenPicture(String path, UploadImageCall.Options options) {
        EventBus.getInstance().post(new OnChoosePictureEvent(path));
    }

    /** Uploads the file (multipart "file", with the person's token only for the app's own backend) and posts the server's answer, null on failure. */
    public void sendFile(String path, String uploadServer) {
        String answer = null;
        try {
            File file = new File(path);
            String token = LoginManager.Companion.getInstance().getCurrentToken();
            Request.Builder request = new Request.Builder().url(ServerSetting.url(uploadServer))
                    .post(new okhttp3.MultipartBody.Builder().setType(okhttp3.MultipartBody.FORM)
                            .addFormDataPart("file", file.getName(), RequestBody.create(file, MediaType.get("application/octet-stream")))
                            .build());
            if (token != null && isOwnBackend(uploadServer)) request.header("Authorization", "Bearer " + token);
            try (Response response = CLIENT.newCall(request.build()).execute()) {
                if (response.isSuccessful() && response.body() != null) answer = response.body().string();
            }
        } catch (Exception e) {
            Log.w(TAG, e, "sendFile failed", new LogData().add("server", uploadServer));
        }
        EventBus.getInstance().post(new OnFileUploadResultEvent(answer));
    }

    /** True when the url is https on one of the app's own hosts: the site backend or the upload server. */
    public static boolean isOwnBackend(String url) {
        okhttp3.HttpUrl parsed = okhttp3.HttpUrl.parse(url);
        return parsed != null && parsed.isHttps()
                && (parsed.host().equals(okhttp3.HttpUrl.get(SITE_API).host())
                || parsed.host().equals(okhttp3.HttpUrl.get(DocumentScannerActivity.PRIVATE_SPACE_UPLOAD_URL).host()));
    }
}
