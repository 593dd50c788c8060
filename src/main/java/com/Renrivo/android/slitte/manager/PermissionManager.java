package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall;
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.EnumMap;
import java.util.Map;

/**
 * Runtime permissions: asks Android for a group of permissions and answers the caller once the user decided
 * (the activity hands its onRequestPermissionsResult on to this class). Callbacks may come from any thread.
 */
public final class PermissionManager {
    public enum PERMISSIONS {
        STORAGE(Build.VERSION.SDK_INT >= 33 ? new String[]{Manifest.permission.READ_MEDIA_IMAGES}
                : new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}),
        LOCATION(new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}),
        CAMERA_SCANNER(new String[]{Manifest.permission.CAMERA});

        final String[] androidPermissions;

        PERMISSIONS(String[] androidPermissions) {
            this.androidPermissions = androidPermissions;
        }

        public boolean hasPermission() {
            return granted(SlitteApp.Companion.getAppContext(), androidPermissions);
        }
    }

    /** Where a permission request stands: asked (dialog open), then granted or denied. */
    public enum PermissionStatus {
        ASKED, GRANTED, DENIED
    }

    private static final int REQUEST_BASE = 7100;
    private static final SparseArray<IValueCallback<Boolean>> pending = new SparseArray<>();
    private static final Map<PERMISSIONS, IValueCallback<PermissionStatus>> customCallbacks = new EnumMap<>(PERMISSIONS.class);
    private static int nextRequest;
    private static boolean geoNeverShowAgain;

    private PermissionManager() {
    }

    private static boolean granted(Context context, String... permissions) {
        if (context == null) return false;
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /** Answers true at once when granted; else asks the user and answers with the result. */
    private static synchronized void request(Activity activity, String[] permissions, IValueCallback<Boolean> callback) {
        if (granted(activity != null ? activity : SlitteApp.Companion.getAppContext(), permissions)) {
            callback.callback(true);
            return;
        }
        if (activity == null) {
            callback.callback(false);
            return;
        }
        int requestCode = REQUEST_BASE + (nextRequest++ % 100);
        pending.put(requestCode, callback);
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static void checkPermission(Activity activity, PERMISSIONS permission, IValueCallback<Boolean> callback) {
        request(activity, permission.androidPermissions, callback);
    }

    /** With askAgain false, a permission the user refused for good is not asked for again. */
    public static void checkPermission(Activity activity, PERMISSIONS permission, boolean askAgain, IValueCallback<Boolean> callback) {
        if (!askAgain && permission == PERMISSIONS.LOCATION && geoNeverShowAgain && !permission.hasPermission()) {
            callback.callback(false);
            return;
        }
        checkPermission(activity, permission, callback);
    }

    public static void checkLocationPermissionExtended(Activity activity, boolean askAgain, IValueCallback<Boolean> callback) {
        checkPermission(activity, PERMISSIONS.LOCATION, askAgain, callback);
    }

    /** A page's permission request; permissions this app does not use are refused. */
    public static void checkPermissionRequest(Activity activity, RequestPermissionCall.PERMISSIONS permission, IValueCallback<Boolean> callback) {
        switch (permission) {
            case LOCATION:
                checkPermission(activity, PERMISSIONS.LOCATION, callback);
                break;
            case CAMERA:
                checkPermission(activity, PERMISSIONS.CAMERA_SCANNER, callback);
                break;
            case STORAGE:
                checkPermission(activity, PERMISSIONS.STORAGE, callback);
                break;
            default:
                callback.callback(false);
        }
    }

    public static void isPermissionAlreadyGranted(Activity activity, String permission,
                                                  IValueCallback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse> callback) {
        callback.callback(new IsPermissionGrantedCall.IsPermissionGrantedCallResponse(granted(activity, permission)));
    }

    /** Reports ASKED while the dialog is open, then GRANTED or DENIED (also to a callback put in meanwhile). */
    public static void checkCustomPermission(Activity activity, PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        if (permission.hasPermission()) {
            callback.callback(PermissionStatus.GRANTED);
            return;
        }
        putCustomCallback(permission, callback);
        callback.callback(PermissionStatus.ASKED);
        checkPermission(activity, permission, isGranted -> {
            IValueCallback<PermissionStatus> current;
            synchronized (PermissionManager.class) {
                current = customCallbacks.remove(permission);
            }
            if (current != null) current.callback(isGranted ? PermissionStatus.GRANTED : PermissionStatus.DENIED);
        });
    }

    public static synchronized void putCustomCallback(PERMISSIONS permission, IValueCallback<PermissionStatus> callback) {
        customCallbacks.put(permission, callback);
    }

    public static boolean isGeoNeverShowAgain() {
        return geoNeverShowAgain;
    }

    public static void setGeoNeverShowAgain(boolean neverShowAgain) {
        geoNeverShowAgain = neverShowAgain;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        IValueCallback<Boolean> callback;
        synchronized (PermissionManager.class) {
            callback = pending.get(requestCode);
            pending.remove(requestCode);
        }
        if (callback == null) return;
        boolean all = grantResults.length > 0;
        for (int result : grantResults) all &= result == PackageManager.PERMISSION_GRANTED;
        callback.callback(all);
    }
}
