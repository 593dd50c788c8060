package com.Renrivo.android.extensions

import android.app.Activity
import com.Renrivo.android.slitte.manager.PermissionManager

/** Asks for the camera (when not granted yet) and answers whether it may be used. */
fun Activity.requestCameraPermission(callback: (Boolean) -> Unit) {
    PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.CAMERA_SCANNER) { callback(it) }
}

/** Asks for storage access (when not granted yet) and answers whether files may be written. */
fun Activity.requestStoragePermission(callback: (Boolean) -> Unit) {
    PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.STORAGE) { callback(it) }
}
