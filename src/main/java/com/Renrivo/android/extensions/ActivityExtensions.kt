package com.Renrivo.android.extensions

import android.app.Activity
import android.os.Build
import com.Renrivo.android.slitte.manager.PermissionManager

/**
 * Storage for the app's own folders and the media store: from Android 10 on writing there needs no permission,
 * so the answer is true at once; before, the storage permission is asked for.
 */
fun Activity.requestStoragePermission(callback: (Boolean) -> Unit) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) callback(true)
    else PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.STORAGE) { callback(it == true) }
}

fun Activity.requestCameraPermission(callback: (Boolean) -> Unit) {
    PermissionManager.checkPermission(this, PermissionManager.PERMISSIONS.CAMERA_SCANNER) { callback(it == true) }
}

/** A data URL with base64 content ("data:<type>;base64,<data>"). */
fun String?.isBase64Url(): Boolean = this != null && startsWith("data:") && substringBefore(',').endsWith(";base64")
