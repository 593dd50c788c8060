/*
 * Runs a foreground Android service that keeps a saved beacon search running and reports the
 * beacons it sees. On each start it loads the saved search from DetectBeaconServiceHandler,
 * removes duplicate beacon ids and subscribes NearbyForegroundScanManager for the remaining search
 * time. It then re-runs the same start logic every four minutes on the main looper. Nearby
 * callbacks pass found, lost and ranged beacons to the collector held by BeaconLocationManager,
 * whose countdown ends in onCollectFinished, which sends the batch through
 * BeaconLocationRequestHandler. A missing search, zero remaining time, a failed or expired
 * subscription, denied permission or an exception stops the service.
 */
package com.Renrivo.android.slitte.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper

import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.DetectBeaconsCallWrapper
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager
import com.Renrivo.android.slitte.manager.Beacon.BeaconLocationRequestHandler
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

/**
 * The service itself handles Nearby events, permission denial and collector results, which is why
 * the scan manager below receives this three times.
 */
class DetectBeaconService : Service(),
        NearbyForegroundScanManager.NearbyCallback,
        NearbyForegroundScanManager.NearbyPermissionDeniedCallback,
        BeaconCollector.CollectFinishedCallback {
    private val TAG = javaClass.simpleName

    private val foregroundScanManager = NearbyForegroundScanManager(this, this, this)
    /**
     * Read from BeaconLocationManager on every access, so found and lost events go to that object
     * rather than to state held by the service.
     */
    private val beaconCollector: BeaconCollector
        get() = BeaconLocationManager.beaconCollector

    /**
     * delay between first detected beacon and wait for further detected beacon
     */
    private val requestCountdownTimeMs = 1000

    /**
     * every <refreshSubscriptionInterval> ms (4 minutes) we check if we should run further searches
     */
    private val refreshSubscriptionInterval = 4 * 60 * 1000L


    private val backendRequestHandler = BeaconLocationRequestHandler()
    /**
     * Written under syncBeaconCallWrapper by innerOnStartCommand; onCollectFinished only checks it
     * for null before sending.
     */
    private var beaconCallWrapper: DetectBeaconsCallWrapper? = null
    private val syncBeaconCallWrapper = Object()

    /**
     * Refreshes posted here run innerOnStartCommand on the main thread, while the first run after
     * onStartCommand uses a new Thread; removeCallbacksAndMessages(null) drops every pending
     * refresh.
     */
    private val refreshServiceHandler = Handler(Looper.getMainLooper())

    override fun onCreate() {
        try {
            Log.i(TAG, "onCreate()")
            val notification = getNotificationToShow()
            // The service goes into the foreground as soon as it is created; if this fails, the
            // error is only logged and creation goes on.
            startForeground(notificationId, notification)
        } catch (e: Exception) {
            Log.e(TAG, e, "error in onCreate()")
        }

        super.onCreate()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "onStartCommand()")
        // if permissions of nearby service are not given, stop service
        if (NearbyForegroundScanManager.getNeccessaryPermissions().hasPermission()) {
            // Loading and subscribing happen off the calling thread. START_STICKY asks the system
            // to recreate the service after it is killed, and START_NOT_STICKY is used when
            // permissions are missing.
            Thread(Runnable { innerOnStartCommand() }).start()
            return START_STICKY
        } else {
            endService()
            return START_NOT_STICKY
        }
    }

    private fun innerOnStartCommand() {
        try {
            Log.v(TAG, "innerOnStartCommand")
            // Clears any pending refresh so that a new start command and an already scheduled
            // refresh do not both run.
            refreshServiceHandler.removeCallbacksAndMessages(null)

            // load saved beacon search
            val beaconCallWrapper = DetectBeaconServiceHandler.instance!!.loadSavedBeaconSearch()
            if (beaconCallWrapper == null || beaconCallWrapper.detectBeaconCall == null) {
                endService()
                return
            }

            // Order is kept and nulls are dropped, for example ["a", null, "a", "b"] becomes ["a",
            // "b"].
            val beaconIds = mutableListOf<String>()
            beaconCallWrapper.detectBeaconCall.beaconIds?.let {
                // add beacons without duplicates
                it.forEach { beaconId -> if(beaconId != null && !beaconIds.contains(beaconId)) beaconIds.add(beaconId) }
            }

            val searchDuration = beaconCallWrapper.remainingSearchTime
            // Only exactly zero stops here; any other value goes on to subscribe.
            if (searchDuration == 0) {
                Log.w(TAG, "end service (timeout beacon search)")
                endService()
                return
            }

            synchronized(syncBeaconCallWrapper) {
                this.beaconCallWrapper = beaconCallWrapper
            }

            // The window runs from now to now plus searchDuration, so a searchDuration of 600000
            // gives ten minutes. On success the next innerOnStartCommand runs after 240000 ms,
            // reloads the search and subscribes again with the time then remaining.
            if (foregroundScanManager.subscribe(beaconIds, System.currentTimeMillis(), System.currentTimeMillis() + searchDuration, false)) {

                //check regular if we should run further searches
                refreshSubscription(refreshSubscriptionInterval)
            } else{
                Log.w(TAG, "end service (subscribe nearby-service failed)")
                endService()
            }

        } catch (e: Exception) {
            Log.w(TAG, e, "end service (error in onStartCommand())")

            endService()
        }

    }

    companion object {
        val notificationChannelId: String = "beacon_channel_id"
        val notificationId: Int = 51

        val channelName: String
            get() {
                val context = SlitteApp.appContext!!
                val channelName = context.getString(R.string.beacon_service_channel_name)
                return channelName
            }

        /**
         * Uses the saved search's title and text only when both are non-null. Otherwise both come
         * from string resources, so a search with a title but no text shows the default title and
         * text.
         */
        fun getNotificationToShow(): Notification {
            // --- NOTIFICATION --- //
            var title: String? = null
            var text: String? = null
            if (DetectBeaconServiceHandler.instance != null) {
                val wrapper = DetectBeaconServiceHandler.instance!!.loadSavedBeaconSearch()
                if (wrapper != null && wrapper.detectBeaconCall != null) {
                    title = wrapper.detectBeaconCall.notificationTitle
                    text = wrapper.detectBeaconCall.notificationText
                }
            }

            if (title == null || text == null) {
                val context = SlitteApp.appContext!!
                title = context.getString(R.string.beacon_service_notification_title)
                text = context.getString(R.string.beacon_service_notification_text)
            }

            val context = SlitteApp.appContext!!
            @Suppress("DEPRECATION")
            val builder = Notification.Builder(context)
                    .setContentTitle(title)
                    .setContentText(text)
                    .setOnlyAlertOnce(true)
                    .setSmallIcon(R.drawable.push_chayns)

            // Notification channels exist from Android O on, and builds for those versions need a
            // channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // --- NOTIFICATION CHANNEL --- //
                val channel = NotificationChannel(notificationChannelId, channelName, NotificationManager.IMPORTANCE_HIGH)

                val notificationManager = SlitteApp.appContext!!.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                notificationManager.createNotificationChannel(channel)

                builder.setChannelId(notificationChannelId)
            }

            return builder.build()
        }
    }

    /**
     * Removing first means repeated calls leave only one refresh pending.
     */
    private fun refreshSubscription(delay: Long){
        refreshServiceHandler.removeCallbacksAndMessages(null)
        refreshServiceHandler.postDelayed({innerOnStartCommand()}, delay)
    }

    private fun endService() {
        try {
            // Cleared before stopSelf so that a queued innerOnStartCommand cannot subscribe again
            // after the stop request.
            refreshServiceHandler.removeCallbacksAndMessages(null)
            stopSelf()
        } catch (e: Exception) {
            Log.w(TAG, e, "stopSelf exception")
        }
    }

    override fun onDestroy() {
        try{
            refreshServiceHandler.removeCallbacksAndMessages(null)
        }catch (e: Exception){
            Log.w(TAG, e, "onDestroy exception")
        }
        super.onDestroy()
    }

    override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onAirdentifyDiscovered() $id")
        // The beacon returned by the collector, not the incoming event, decides whether a
        // countdown starts.
        val beacon = beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.ENTER, type, -1.0, true)

        if(beacon == null || beacon.getEventType() != BeaconLocationRequest.Beacon.EventType.ENTER.value){
            // don't trigger countdown, if no beacon was returned or it is no ENTER event
            Log.v(TAG, "onAirdentifyDiscovered(), don't trigger countdown, cause no ENTER event")
        }else {
            Log.v(TAG, "onAirdentifyDiscovered() $id, collect beacons for 1s furthermore...")
            // Counting starts from the beacon's updated timestamp, so beacons reported within the
            // next 1000 ms end up in the same onCollectFinished batch.
            beaconCollector.startCallbackCountdown(requestCountdownTimeMs, beacon.getUpdatedTimestamp(), this)
        }
    }

    override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
        Log.v(TAG, "onAirdentifyLost() $id, wait 2,5s before accepting...")
        // The loss is handed to the collector with a 2500 ms delay; a null beacon in the callback
        // starts no countdown.
        beaconCollector.onLostBeaconDelayed(id, type, 2500) { beacon ->
            val updatedTimeStamp = beacon?.getUpdatedTimestamp() ?: return@onLostBeaconDelayed // return if no beacon given

            Log.v(TAG, "onAirdentifyLost() $id accepted!, collect beacons for 1s furthermore...")
            beaconCollector.startCallbackCountdown(requestCountdownTimeMs, updatedTimeStamp, this)
        }
    }

    override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
        Log.v(TAG, "onDistanceChanged() $id")
        // A null distance is ignored. RANGE updates never start a countdown, so they are only sent
        // with a batch that an enter or lost event triggers.
        val meters = distance?.meters ?: return
        beaconCollector.onFoundBeacon(id, BeaconLocationRequest.Beacon.EventType.RANGE, type, meters, true)
    }

    override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, bleSignal: BleSignal?) {
        // ignored
    }

    override fun onSubscriptionExpired() {
        Log.w(TAG, "onSubscriptionExpired() --> endService()")
        endService()
    }

    override fun onPermissionDenied() {
        Log.w(TAG, "onPermissionDenied() --> endService()")
        endService()
    }

    override fun onCollectFinished(beacons: Array<BeaconLocationRequest.Beacon>) {
        Log.d(TAG, "onCollectFinished, size: ${beacons.size}, beaconIds: ${getBeaconIds(beacons)}")

        // Without a loaded search the collected batch is dropped and nothing is sent.
        if(beaconCallWrapper == null){
            Log.w(TAG, "onCollectFinished() --> no beaconCallWrapperCopy")
            return
        }

        val beaconLocationRequest = BeaconLocationRequest(BeaconLocationRequest.Trigger.CHAYNS_CALL, beacons)
        // Both callbacks are empty, so the result of the send has no effect here.
        backendRequestHandler.sendDetectedBeacons(beaconLocationRequest, true, object : BeaconLocationRequestHandler.Callback {
            override fun onSuccess() {
            }

            override fun onFailure() {
            }
        })
    }

    private fun getBeaconIds(beacons: Array<BeaconLocationRequest.Beacon>?): String{
        var beaconIds = ""
        if(beacons == null) return ""

        // Each beacon adds its id, a space, its event type string and ", ", so two beacons give
        // "id type, id type, " with a trailing separator.
        beacons.forEach { beacon -> beaconIds += beacon.getBeaconId() + " " + beacon.getEventTypeString() + ", " }
        return beaconIds
    }
}
