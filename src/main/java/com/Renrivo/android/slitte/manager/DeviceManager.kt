package com.Renrivo.android.slitte.manager

import android.app.Activity
import android.content.Context
import android.location.LocationManager
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall

/** States of the device's features. */
object DeviceManager {
    /** Whether the location [provider] is switched on. */
    @JvmStatic
    fun getDeviceState(activity: Activity, provider: String): GetAccessStateCall.DeviceStatus {
        val lm = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return if (lm.isProviderEnabled(provider)) GetAccessStateCall.DeviceStatus.ENABLED else GetAccessStateCall.DeviceStatus.DISABLED
    }
}
