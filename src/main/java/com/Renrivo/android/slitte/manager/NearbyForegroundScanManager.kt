package com.Renrivo.android.slitte.manager

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.Message
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.MessagesClient
import com.google.android.gms.nearby.messages.MessagesOptions
import com.google.android.gms.nearby.messages.NearbyPermissions
import com.google.android.gms.nearby.messages.Strategy
import com.google.android.gms.nearby.messages.SubscribeOptions
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

/**
 * A Nearby (BLE) subscription to given beacons for a time window, for the background beacon search:
 * the beacons heard, lost and their distance go to [callback]; the end of the window to
 * [NearbyCallback.onSubscriptionExpired]; a missing permission to [permissionDeniedCallback].
 */
class NearbyForegroundScanManager(
    private val context: Context,
    private val callback: NearbyCallback,
    private val permissionDeniedCallback: NearbyPermissionDeniedCallback
) {
    interface NearbyCallback {
        fun onSubscriptionExpired()
        fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type)
        fun onAirdentifyLost(id: String, type: AirdentifyBase.Type)
        fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?)
        fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?)
    }

    interface NearbyPermissionDeniedCallback {
        fun onPermissionDenied()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var client: MessagesClient? = null
    private var listener: MessageListener? = null

    /**
     * Subscribes from now until [endMs] to the beacons of [beaconIds] (to every beacon with
     * [allBeacons]); false when the permissions are missing or the window is over.
     */
    @Synchronized
    fun subscribe(beaconIds: List<String>, startMs: Long, endMs: Long, allBeacons: Boolean): Boolean {
        unsubscribe()
        if (!getNeccessaryPermissions().hasPermission()) {
            permissionDeniedCallback.onPermissionDenied()
            return false
        }
        if (endMs <= System.currentTimeMillis()) return false
        fun beacon(message: Message) = AirdentifyBase.from(message)?.takeIf { allBeacons || it.id in beaconIds }
        val listener = object : MessageListener() {
            override fun onFound(message: Message) {
                beacon(message)?.let { callback.onAirdentifyDiscovered(it.id, it.os, it.type) }
            }

            override fun onLost(message: Message) {
                beacon(message)?.let { callback.onAirdentifyLost(it.id, it.type) }
            }

            override fun onDistanceChanged(message: Message, distance: Distance?) {
                beacon(message)?.let { callback.onDistanceChanged(it.id, it.type, distance) }
            }

            override fun onBleSignalChanged(message: Message, bleSignal: BleSignal?) {
                beacon(message)?.let { callback.onBleSignalChanged(it.id, it.type, bleSignal) }
            }
        }
        val client = Nearby.getMessagesClient(context, getBleOptions())
        this.client = client
        this.listener = listener
        client.subscribe(listener, getBleSubscribeOptions()).addOnFailureListener { e ->
            Log.w(TAG, e, "subscribe failed")
            permissionDeniedCallback.onPermissionDenied()
        }
        handler.postDelayed({
            unsubscribe()
            callback.onSubscriptionExpired()
        }, endMs - System.currentTimeMillis())
        return true
    }

    @Synchronized
    fun unsubscribe() {
        handler.removeCallbacksAndMessages(null)
        listener?.let { client?.unsubscribe(it) }
        listener = null
        client = null
    }

    companion object {
        private const val TAG = "NearbyForegroundScanManager"

        /** The permission a beacon scan needs. */
        @JvmStatic
        fun getNeccessaryPermissions() = PermissionManager.PERMISSIONS.LOCATION

        @JvmStatic
        fun getBleOptions(): MessagesOptions = MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build()

        @JvmStatic
        fun getBleSubscribeOptions(): SubscribeOptions = SubscribeOptions.Builder().setStrategy(Strategy.BLE_ONLY).build()
    }
}
