package com.Renrivo.android.helpers

import android.app.Activity
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import com.Renrivo.android.slitte.SlitteApp

/** Follows the system's auto-rotate setting: each change turns the activity's rotation on or off. */
fun registerRotationSensor(activity: Activity): ContentObserver {
    val observer = object : ContentObserver(Handler(Looper.getMainLooper())) {
        override fun onChange(selfChange: Boolean) {
            SlitteApp.setActivityRotation(activity)
        }
    }
    activity.contentResolver.registerContentObserver(Settings.System.getUriFor(Settings.System.ACCELEROMETER_ROTATION), false, observer)
    return observer
}

fun unregisterRotationObserver(activity: Activity, observer: ContentObserver) {
    activity.contentResolver.unregisterContentObserver(observer)
}
