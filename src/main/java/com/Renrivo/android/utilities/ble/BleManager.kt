package com.renrivo.android.utilities.ble

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.content.pm.PackageManager
import android.os.ParcelUuid
import com.Renrivo.android.slitte.util.ServerSetting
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
import com.renrivo.loggerInterface.LogInstance
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/**
 * The Airdentify BLE library: advertises the person id of this phone over BLE and scans for beacons nearby
 * (Nearby Messages over BLE). An instance is only handed out to a licensed app, see [tryGet].
 */
class BleManager internal constructor(private val context: Context) {

    private var advertiseCallback: AdvertiseCallback? = null

    private fun advertiser(): BluetoothLeAdvertiser? {
        val adapter = context.getSystemService(BluetoothManager::class.java)?.adapter
        return if (adapter != null && adapter.isEnabled) adapter.bluetoothLeAdvertiser else null
    }

    /** Advertises [personId] as service data of [PERSON_SERVICE]; [result] hears whether advertising started. */
    @Synchronized
    fun startAirdentifyPersonAdvertising(personId: String, result: BleMangerResult) {
        try {
            val advertiser = advertiser()
                ?: return result.onError("Bluetooth LE advertising is not available", IllegalStateException("no advertiser"))
            stopAirdentifyAdvertising()
            val callback = object : AdvertiseCallback() {
                override fun onStartSuccess(settingsInEffect: AdvertiseSettings?) = result.onSuccess()

                override fun onStartFailure(errorCode: Int) {
                    synchronized(this@BleManager) { if (advertiseCallback == this) advertiseCallback = null }
                    result.onError("Advertising failed ($errorCode)", IllegalStateException("advertise error $errorCode"))
                }
            }
            advertiseCallback = callback
            val settings = AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                .setConnectable(false)
                .build()
            val data = AdvertiseData.Builder().addServiceData(PERSON_SERVICE, personId.toByteArray()).build()
            advertiser.startAdvertising(settings, data, callback)
        } catch (e: Exception) {
            // e.g. SecurityException without the BLUETOOTH_ADVERTISE permission
            advertiseCallback = null
            result.onError("Advertising failed: ${e.message}", e)
        }
    }

    @Synchronized
    fun stopAirdentifyAdvertising() {
        val callback = advertiseCallback ?: return
        advertiseCallback = null
        try {
            advertiser()?.stopAdvertising(callback)
        } catch (e: Exception) {
            logger.w(TAG, e, "stopAirdentifyAdvertising failed")
        }
    }

    companion object {
        private const val TAG = "BleManager"
        private const val LICENCE_URL = "https://licence.ble.example/check"

        /** The manifest meta-data that holds the app's licence key when [tryGet] is given none. */
        private const val LICENCE_META_DATA = "com.renrivo.android.utilities.ble.LICENCE"
        @JvmField internal val PERSON_SERVICE: ParcelUuid = ParcelUuid.fromString("fe479504-1a3d-414d-9f2c-e65047d4cd4b")

        private var logger: LogInstance = Log.asLogInstance()
        private var instance: BleManager? = null
        private val grantedLicences = HashSet<String>()
        private var foregroundListener: MessageListener? = null

        @JvmStatic
        fun setLogger(logger: LogInstance) {
            this.logger = logger
        }

        /**
         * The library's instance, or null (and the reason in the log) when there is trouble with the licence:
         * [licenceKey], or else the manifest's [LICENCE_META_DATA], must be granted by the licence server.
         */
        @JvmStatic
        @Synchronized
        fun tryGet(context: Context, licenceKey: String?): BleManager? {
            val key = licenceKey ?: try {
                context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
                    .metaData?.getString(LICENCE_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                null
            }
            if (key.isNullOrEmpty()) {
                logger.e(TAG, "No licence key: pass one to tryGet or set the meta-data $LICENCE_META_DATA")
                return null
            }
            if (key !in grantedLicences) {
                if (!checkLicence(context.packageName, key)) return null
                grantedLicences.add(key)
            }
            return instance ?: BleManager(context.applicationContext).also { instance = it }
        }

        /** Asks the licence server, off the calling thread, whether [key] is valid for [packageName]. */
        private fun checkLicence(packageName: String, key: String): Boolean {
            var granted = false
            thread(name = "BleManager licence") {
                try {
                    val connection = URL(ServerSetting.url(LICENCE_URL)).openConnection() as HttpURLConnection
                    connection.connectTimeout = 5000
                    connection.readTimeout = 5000
                    connection.requestMethod = "POST"
                    connection.doOutput = true
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.outputStream.use {
                        it.write(JSONObject().put("licence", key).put("packageName", packageName).toString().toByteArray())
                    }
                    granted = connection.responseCode == HttpURLConnection.HTTP_OK
                    if (!granted) logger.e(TAG, "Licence refused by the licence server (${connection.responseCode})")
                } catch (e: Exception) {
                    logger.e(TAG, e, "Licence check failed")
                }
            }.join()
            return granted
        }

        private fun messagesClient(activity: Activity): MessagesClient = Nearby.getMessagesClient(
            activity, MessagesOptions.Builder().setPermissions(NearbyPermissions.BLE).build()
        )

        /** Subscribes to the beacons nearby while the app is in the foreground; one subscription at a time. */
        @JvmStatic
        @Synchronized
        fun startNearbyForegroundScanning(activity: Activity, subscription: NearbyForegroundSubscription) {
            stopNearbyForegroundScanning(activity)
            val listener = object : MessageListener() {
                override fun onFound(message: Message) {
                    AirdentifyBase.from(message)?.let { subscription.onAirdentifyDiscovered(it.id, it.os, it.type) }
                }

                override fun onLost(message: Message) {
                    AirdentifyBase.from(message)?.let { subscription.onAirdentifyLost(it.id, it.type) }
                }

                override fun onDistanceChanged(message: Message, distance: Distance?) {
                    AirdentifyBase.from(message)?.let { subscription.onDistanceChanged(it.id, it.type, distance) }
                }

                override fun onBleSignalChanged(message: Message, bleSignal: BleSignal?) {
                    AirdentifyBase.from(message)?.let { subscription.onBleSignalChanged(it.id, it.type, bleSignal) }
                }
            }
            foregroundListener = listener
            messagesClient(activity)
                .subscribe(listener, SubscribeOptions.Builder().setStrategy(Strategy.BLE_ONLY).build())
                .addOnFailureListener { e -> logger.w(TAG, e, "Nearby foreground scanning failed") }
        }

        @JvmStatic
        @Synchronized
        fun stopNearbyForegroundScanning(activity: Activity) {
            val listener = foregroundListener ?: return
            foregroundListener = null
            messagesClient(activity).unsubscribe(listener)
        }
    }
}
