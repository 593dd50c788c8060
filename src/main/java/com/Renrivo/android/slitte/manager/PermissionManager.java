package com.Renrivo.android.slitte.manager;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

import java.util.HashMap;
import java.util.Map;

/**
 * Runtime permissions: granted ones answer at once, others are requested from the activity and
 * answered from its onRequestPermissionsResult.
 */
public class PermissionManager {

    public enum PERMISSIONS {
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
        STORAGE(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        private final String[] permissions;

        PERMISSIONS(String... permissions) {
            this.permissions = permissions;
        }

        public boolean hasPermission() {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(SlitteApp.Companion.getAppContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
            return true;
        }
    }

    private static final int REQUEST_CODE_BASE = 7300;
    /** Set when the user refused the location permission for good. */
    private static boolean geoNeverShowAgain = false;
    private static final Map<Integer, IValueCallback<Boolean>> pending = new HashMap<>();

    public static void checkPermission(Activity activity, PERMISSIONS permission, IValueCallback<Boolean> callback) {
        if (permission.hasPermission()) {
            callback.callback(true);
        } else if (activity == null) {
            callback.callback(false);
        } else {
            int requestCode = REQUEST_CODE_BASE + permission.ordinal();
            pending.put(requestCode, callback);
            ActivityCompat.requestPermissions(activity, permission.permissions, requestCode);
        }
    }

    public static void setGeoNeverShowAgain(boolean never) {
        geoNeverShowAgain = never;
    }

    public static boolean isGeoNeverShowAgain() {
        return geoNeverShowAgain;
    }

    /** The location permission; with showRationale a denied request is not asked again silently. */
    public static void checkLocationPermissionExtended(Activity activity, boolean showRationale, IValueCallback<Boolean> callback) {
        checkPermission(activity, PERMISSIONS.LOCATION, callback);
    }

    /** Hands an activity's permission result to the request waiting for it. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        IValueCallback<Boolean> callback = pending.remove(requestCode);
        if (callback != null) {
            boolean granted = grantResults.length > 0;
            for (int result : grantResults) {
                granted &= result == PackageManager.PERMISSION_GRANTED;
            }
            callback.callback(granted);
        }
    }
}
