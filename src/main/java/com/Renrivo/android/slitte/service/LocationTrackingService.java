package com.Renrivo.android.slitte.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.Looper;

import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.utils.thread.TaskExecutor;
import com.renrivo.javaLogger.Log;

import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Location tracking: follows the location with the interval (ms), distance (m) and provider (0 GPS, else network)
 * it is started with and posts each location as JSON to the post URL.
 */
public class LocationTrackingService extends Service implements LocationListener {
    private static final String TAG = LocationTrackingService.class.getSimpleName();
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static volatile boolean running;
    private String postUrl;

    public static boolean isRunning() {
        return running;
    }

    @SuppressLint("MissingPermission")
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        running = true;
        if (intent == null) return START_NOT_STICKY;
        postUrl = intent.getStringExtra("EXTRA_POST_URL");
        String provider = intent.getIntExtra("EXTRA_PROVIDER", 0) == 0 ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        try {
            manager.removeUpdates(this);
            manager.requestLocationUpdates(provider, intent.getIntExtra("EXTRA_INTERVAL", 0),
                    intent.getFloatExtra("EXTRA_DISTANCE", 0f), this, Looper.getMainLooper());
        } catch (SecurityException e) {
            Log.w(TAG, e, "no location permission");
            stopSelf();
        }
        return START_STICKY;
    }

    @Override
    public void onLocationChanged(Location location) {
        if (postUrl == null) return;
        String url = ServerSetting.url(postUrl);
        TaskExecutor.executeAsynchronous(() -> {
            try {
                JSONObject body = new JSONObject().put("latitude", location.getLatitude())
                        .put("longitude", location.getLongitude()).put("time", location.getTime());
                Request request = new Request.Builder().url(url)
                        .post(RequestBody.create(body.toString(), MediaType.get("application/json"))).build();
                try (Response ignored = CLIENT.newCall(request).execute()) {
                }
            } catch (Exception e) {
                Log.w(TAG, e, "location post failed");
            }
        });
    }

    @Override
    public void onDestroy() {
        running = false;
        ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
