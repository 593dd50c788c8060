package com.Renrivo.android.chayns.calls.action.general

/** Access state of a device feature (GPS, Bluetooth …). */
class GetAccessStateCall {
    enum class DeviceStatus { ENABLED, DISABLED }
}
