package com.renrivo.android.utilities.ble

import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase

/** Receives what [BleManager.startNearbyForegroundScanning] finds nearby, by Airdentify id and type. */
abstract class NearbyForegroundSubscription {
    abstract fun onSubscriptionExpired()
    abstract fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)
    abstract fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
    abstract fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)
    abstract fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, signal: BleSignal?)
}
