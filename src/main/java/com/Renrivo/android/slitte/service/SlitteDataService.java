package com.Renrivo.android.slitte.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.Renrivo.android.sdk.login.tobit.models.TobitSession;
import com.Renrivo.android.slitte.Globals;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.events.OnSlitteDataLoadedEvent;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.SettingsManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.google.gson.Gson;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Loads the site's data from the site server, one request per started intent, in order: the settings with the
 * tapps, the user's session, and the push registration it posts. Each result is posted as OnSlitteDataLoadedEvent.
 */
public class SlitteDataService extends Service {
    private static final String TAG = SlitteDataService.class.getSimpleName();
    static final String SITE_API = "https://sites.appvendor.example/v1/sites/";
    private static final String EXTRA_TYPE = "EXTRA_DATA_TYPE";
    private static final String EXTRA_VALUE = "EXTRA_DATA_VALUE";
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static Context appContext;

    public static void initialize(Context context) {
        appContext = context.getApplicationContext();
    }

    public static final class DataIntentFactory {
        private DataIntentFactory() {
        }

        public static Intent createDataRequestIntent(Globals.eDataTypes type) {
            return createDataRequestIntent(type, 0);
        }

        public static Intent createDataRequestIntent(Globals.eDataTypes type, int value) {
            return new Intent(appContext, SlitteDataService.class).putExtra(EXTRA_TYPE, type.name()).putExtra(EXTRA_VALUE, value);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent == null ? null : intent.getStringExtra(EXTRA_TYPE);
        if (type == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        Context context = getApplicationContext();
        TaskExecutor.executeSynchronous(() -> {
            Globals.eDataTypes dataType = Globals.eDataTypes.valueOf(type);
            boolean ok = load(context, dataType);
            EventBus.getInstance().post(new OnSlitteDataLoadedEvent(dataType, ok));
            stopSelf(startId);
        });
        return START_NOT_STICKY;
    }

    static String siteUrl(String path) {
        return ServerSetting.url(SITE_API + SlitteApp.Companion.getSiteID() + "/" + path);
    }

    private static boolean load(Context context, Globals.eDataTypes type) {
        LoginManager login = LoginManager.Companion.getInstance();
        try {
            switch (type) {
                case Settings:
                case Suffixes:
                    String settings = request(new Request.Builder().url(siteUrl("settings")), login);
                    return settings != null && SettingsManager.getINSTANCE(context).update(context, settings);
                case User:
                    if (!login.isLoggedIn()) return false;
                    String user = request(new Request.Builder().url(siteUrl("user")), login);
                    if (user == null) return false;
                    login.setTobitSession(new Gson().fromJson(user, TobitSession.class));
                    // the new session's guarded accounts come without their tokens: they are fetched again
                    login.checkCurrentGuardedToken(null);
                    return true;
                case PushRegistration:
                    String personId = login.getCurrentPersonId();
                    JSONObject body = new JSONObject()
                            .put("deviceId", Preferences.getPreference(context, SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null))
                            .put("personId", personId)
                            .put("userAgent", SlitteApp.Companion.getUserAgent());
                    RequestBody post = RequestBody.create(body.toString(), MediaType.get("application/json"));
                    if (request(new Request.Builder().url(siteUrl("push/registration")).post(post), login) == null) return false;
                    Preferences.setPreference(context, "PREF_PUSH_REGISTRATION_PERSONID", personId);
                    Preferences.setPreference(context, "PREF_INTERSOM_IS_SAME_USER", true);
                    return true;
            }
        } catch (Exception e) {
            Log.w(TAG, e, "load failed", new LogData().add("type", type));
        }
        return false;
    }

    /** The body of a successful answer, else null. */
    private static String request(Request.Builder builder, LoginManager login) throws IOException {
        String token = login.getCurrentToken();
        if (token != null) builder.header("Authorization", "Bearer " + token);
        try (Response response = CLIENT.newCall(builder.build()).execute()) {
            if (!response.isSuccessful()) {
                Log.w(TAG, "request failed", new LogData().add("url", response.request().url()).add("code", response.code()));
                return null;
            }
            return response.body() == null ? null : response.body().string();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
