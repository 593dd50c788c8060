package com.Renrivo.android.slitte.manager

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

/**
 * Runtime permissions: a check that asks the user when a permission is missing and answers the caller once the
 * result arrives (the activity forwards it to onRequestPermissionsResult).
 */
object PermissionManager {
    enum class PERMISSIONS(vararg val permissions: String) {
        STORAGE(Manifest.permission.READ_EXTERNAL_STORAGE),
        LOCATION(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);

        val requestCode: Int get() = 7300 + ordinal
    }

    private val pending = HashMap<Int, (Boolean) -> Unit>()

    /** Set when the user refused the location permission for good. */
    private var geoNeverShowAgain = false

    @JvmStatic
    fun setGeoNeverShowAgain(never: Boolean) {
        geoNeverShowAgain = never
    }

    @JvmStatic
    fun isGeoNeverShowAgain(): Boolean = geoNeverShowAgain

    @JvmStatic
    fun checkPermission(activity: Activity, permission: PERMISSIONS, callback: (Boolean) -> Unit) {
        if (permission.permissions.all { ContextCompat.checkSelfPermission(activity, it) == PackageManager.PERMISSION_GRANTED }) {
            callback(true)
            return
        }
        synchronized(pending) { pending[permission.requestCode] = callback }
        activity.runOnUiThread { ActivityCompat.requestPermissions(activity, permission.permissions, permission.requestCode) }
    }

    @JvmStatic
    fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val callback = synchronized(pending) { pending.remove(requestCode) } ?: return
        callback(grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED })
    }
}
