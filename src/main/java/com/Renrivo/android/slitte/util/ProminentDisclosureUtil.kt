/*
 * Shows a one-time Bluetooth disclosure dialog and stores acceptance in shared preferences. A
 * request first checks the stored flag and reports granted at once. Otherwise it opens a confirm
 * dialog: accepting saves the flag and reports granted, and skipping reports denied. An in-memory
 * field blocks a second dialog of the same type until resetActivePermissionTypeShown clears it.
 * The location flag shares the preference store but has no dialog.
 */
package com.Renrivo.android.slitte.util

import android.app.Activity
import android.content.SharedPreferences

import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.interfaces.PermissionSuccessCallback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.renrivo.javaLogger.Log

object ProminentDisclosureUtil {
    /**
     * Keys under which an accepted disclosure is stored as true; an absent key reads as false.
     */
    private val key_bluetoothPermission: String = "KEY_BLUETOOTH_PERMISSIONS"
    private val key_locationPermission: String = "KEY_LOCATION_PERMISSIONS"

    enum class ProminentDisclosurePermissionType {
        Bluetooth
    }

    /**
     * Set when a dialog opens and cleared only by resetActivePermissionTypeShown, not when the
     * dialog is answered.
     */
    private var activteDialogPermissionType: ProminentDisclosurePermissionType? = null

    fun requestBluetoothPermissionExt(
        activity: Activity?,
        customText: String?,
        callback: PermissionCallback
    ) {
        if (wasBluetoothPermissionGranted()) {
            callback.onGranted()
            return
        } else {
            // With no activity to host the dialog, the request ends here and neither callback
            // method runs.
            if (activity == null) {
                return
            }

            showBluetoothDialog(
                activity,
                customText,
                ProminentDisclosurePermissionType.Bluetooth,
                callback
            )
        }
    }

    private fun showBluetoothDialog(
        activity: Activity?,
        customText: String?,
        permissionType: ProminentDisclosurePermissionType,
        callback: PermissionCallback
    ) {
        if (activity == null) {
            return
        }

        // Example: a second Bluetooth request while this still holds Bluetooth returns here
        // without calling its callback, even if the first dialog was already answered.
        if (activteDialogPermissionType == permissionType) {
            Log.v(
                "ProminentDisclosureUtil",
                "permission type '$permissionType' already shown"
            )
            return
        }

        Log.v(
            "ProminentDisclosureUtil",
            "permission type '$permissionType' shown"
        )
        activteDialogPermissionType = permissionType

        // Null or empty custom text falls back to the default Bluetooth string; isCancelable false
        // leaves only the accept and skip buttons.
        WebDialogUtil.createConfirmWebDialog(
            activity = activity,
            title = "",
            message = if (customText.isNullOrEmpty()) {
                SlitteApp.appContext!!.getString(R.string.STR_BLUETOOTH_PERMISSION_DIALOG)
            } else {
                customText
            },
            confirmBtnText = SlitteApp.appContext!!
                .getString(R.string.permission_detail_dialog_accept),
            cancelBtnText = SlitteApp.appContext!!
                .getString(R.string.permission_detail_dialog_skip),
            isCancelable = false,
            callback = object : OnConfirmDialogResultCallback {
                override fun onResult(confirmed: Boolean) {
                    // remember an accepted disclosure so it is not shown again
                    if (confirmed) {
                        savePermissionGranted(key_bluetoothPermission)
                        callback.onGranted()
                    } else {
                        callback.onDenied()
                    }
                }
            },
            tag = null
        )
    }

    /**
     * resets the saving for the shown permission type
     */
    fun resetActivePermissionTypeShown(
    ) {
        Log.v(
            "ProminentDisclosureUtil",
            "resetActivePermissionTypeShown()"
        )
        activteDialogPermissionType = null
    }

    fun requestBluetoothPermission(activity: Activity?, callback: PermissionSuccessCallback) {
        requestBluetoothPermission(activity, null, callback);
    }

    fun requestBluetoothPermission(
        activity: Activity?,
        customText: String?,
        callback: PermissionSuccessCallback
    ) {
        // Only an accepted disclosure runs the waiting work; a declined one runs nothing.
        requestBluetoothPermissionExt(
            activity,
            customText,
            object : PermissionCallback {
                override fun onGranted() {
                    callback.onSuccess()
                }

                override fun onDenied() {
                }
            }
        )
    }

    fun wasBluetoothPermissionGranted(): Boolean {
        return wasPermissionGranted(key_bluetoothPermission)
    }

    /**
     * apply writes to disk asynchronously, but the in-memory preferences return true to the very
     * next read.
     */
    private fun savePermissionGranted(keyName: String) {
        val editor = getSharedPreferences().edit()
        editor.putBoolean(keyName, true)
        editor.apply()
    }

    private fun wasPermissionGranted(keyName: String): Boolean {
        val sharedPreferences = getSharedPreferences()
        return sharedPreferences.getBoolean(keyName, false)
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; this throws if SlitteApp.appContext is null.
     */
    private fun getSharedPreferences(): SharedPreferences {
        val sharedPreferences =
            SlitteApp.appContext!!.getSharedPreferences("PROMINENT_DISCLOSURE_PERMISSIONS", 0)
        return sharedPreferences
    }

    /**
     * Callers set and query this flag directly, with no disclosure dialog.
     */
    fun saveLocationGranted() {
        savePermissionGranted(key_locationPermission)
    }

    fun wasLocationGranted(): Boolean {
        return wasPermissionGranted(key_locationPermission)
    }
}
