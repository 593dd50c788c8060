/*
 * Runs beacon-based location sharing from a single companion object. It checks and requests the
 * disclosure, location and Nearby permissions. It then starts a Nearby foreground scan that
 * reports found and lost beacons into the shared beaconCollector, and registers a screen-on
 * receiver that starts timed collection passes. Each pass reads valid beacons from the collector
 * and keeps those not yet handled in the current run. It sends them to requestHandler or replays
 * responses from responseCache, and the responses are dispatched through handleNetworkResponses to
 * BeaconActionManager and LocalPushManager. init must succeed before scanning and the screen-on
 * trigger exist, and stop tears both down.
 */
package com.Renrivo.android.slitte.manager.Beacon

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.Renrivo.android.interfaces.PermissionCallback
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.BeaconAction
import com.Renrivo.android.slitte.data.model.BeaconAction.ChaynsLocation
import com.Renrivo.android.slitte.data.model.BeaconCollector
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Trigger
import com.Renrivo.android.slitte.data.model.BeaconLocationResponse
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.data.model.ICallback
import com.Renrivo.android.slitte.data.model.NearbyMessagesListenerExt
import com.Renrivo.android.slitte.manager.NearbyForegroundScanManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.nearby.Nearby
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.MessageListener
import com.google.android.gms.nearby.messages.MessagesClient
import com.google.android.gms.tasks.Task
import com.renrivo.android.utilities.ble.BleManager
import com.renrivo.android.utilities.ble.NearbyForegroundSubscription
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log

/**
 * Holds no instance state: every member lives in the companion object, so all callers share one
 * scan state, one collect run and one set of receivers.
 */
class BeaconLocationManager {
    companion object {
        private val TAG: String = BeaconLocationManager::class.java.simpleName

        /**
         * Lock for handleNetworkResponses, which is reached both from the requestHandler callback
         * and from the thread started for cached responses.
         */
        private val syncNetworkResponses = Object()
        const val devMode = false
        /**
         * Name of a separate SharedPreferences file, apart from the Preferences helper, that holds
         * only the remembered Nearby grant under key_nearbyPermissionGranted.
         */
        private const val sp_nearbyPermissionGranted = "nearbyPermissionGranted"
        private const val key_nearbyPermissionGranted = "keyNearbyPermissionGranted"
        private val requestHandler = BeaconLocationRequestHandler()
        /**
         * Shared by the scan callbacks, which report found and lost beacons into it, and by
         * collectBeacons, which reads valid beacons and wait times from it.
         */
        val beaconCollector: BeaconCollector = BeaconCollector(15000)
        /**
         * Set by startNearbyForegroundScan and cleared only by stop, so a second start while
         * scanning does nothing.
         */
        private var isScanning = false
        private val responseCache = BeaconResponseCache()
        /**
         * stop removes its pending callbacks and drops the reference.
         */
        private var beaconRangeUpdateHandler: Handler? = null
        /**
         * Main-looper handler holding the pending collect pass; each new pass clears its queue
         * before posting, so only one delayed pass waits at a time.
         */
        private var beaconCollectorHandler: Handler? = null
        /**
         * Set to true by a screen-on broadcast and reset by the next collect pass; guarded by
         * syncRegisterScreenOnReceiver.
         */
        private var screenTurnedOn = false
        /**
         * One lock shared by receiverRegistered and screenTurnedOn.
         */
        private val syncRegisterScreenOnReceiver: Any = Object()
        /**
         * Prevents a second registration and prevents unregistering a receiver that was never
         * registered.
         */
        private var receiverRegistered = false
        /**
         * Incremented by each public collectBeacons call; passes carrying an older id stop
         * themselves, so a new trigger replaces a running multi-pass collection.
         */
        private var currentCollectProcessId = 0
        private val syncCollectProcess: Any = Object()

        /**
         * Always LOCATION; hasLocationPermission and requestLocationPermission both go through it.
         */
        val permissions: PermissionManager.PERMISSIONS
            get() = PermissionManager.PERMISSIONS.LOCATION

        /**
         * Reads the manual opt-out flag; false when it has never been written.
         */
        fun wasCheckboxOptionManuallyDeactivated(): Boolean {
            return Preferences.getPreference(
                SlitteApp.appContext,
                "PREF_BEACON_MANUALLY_DEACTIVATED",
                false
            )
        }

        /**
         * Stores the argument unchanged under the same key that
         * wasCheckboxOptionManuallyDeactivated reads.
         */
        fun setWasCheckboxOptionManuallyDeactivated(active: Boolean) {
            Preferences.setPreference(
                SlitteApp.appContext,
                "PREF_BEACON_MANUALLY_DEACTIVATED",
                active
            )
        }

        /**
         * Opt-in for beacon locations, written by setPreference; false until it is set.
         */
        val isPreferenceSet: Boolean
            get() = Preferences.getPreference(
                SlitteApp.appContext,
                "PREF_ENABLE_BEACON_LOCATIONS",
                false
            )

        /**
         * Based only on the stored result of a Nearby probe, not on a live check.
         */
        val isNearbyMessagesPermissionGranted: Boolean
            get() = wasNearbyPermissionGrantedOnce()

        /**
         * Requires all three: the stored Nearby grant, the current location permission and the
         * opt-in preference. init, startNearbyForegroundScan and every collect pass are gated on
         * it.
         */
        val isAllPermissionGranted: Boolean
            get() = wasNearbyPermissionGrantedOnce() && hasLocationPermission() && isPreferenceSet

        /**
         * Same three conditions as isAllPermissionGranted, checked in a different order.
         */
        val isCheckboxOptionActivated: Boolean
            /**
             * Gibt zurück ob die Checkbox für die Standort-Freigabe gesetzt werden soll.
             *
             * @return true, wenn Berechtigungen gesetzt und Preference aktiv sind
             */
            get() = isPreferenceSet && hasLocationPermission() && isNearbyMessagesPermissionGranted

        /**
         * Returns true only in the chayns app with all permissions granted, after registering the
         * screen-on receiver and starting the scan. Both steps guard against repeats, so
         * collectBeacons can call this on every pass. Any exception is logged and yields false.
         */
        fun init(): Boolean {
            try {
                if (SlitteApp.isChaynsApp) {
                    if (isAllPermissionGranted) {
                        registerScreenOnEvent()
                        startNearbyForegroundScan()
                        return true
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "init failed")
            }
            return false
        }

        /**
         * Does nothing without a live SlitteActivity, because the scan is stopped through it.
         */
        fun stop() {
            if (SlitteActivity.instance == null) {
                return
            }
            try {
                BleManager.stopNearbyForegroundScanning(SlitteActivity.instance!!)
                unregisterScreenOnEvent()
                if (beaconRangeUpdateHandler != null) {
                    beaconRangeUpdateHandler!!.removeCallbacksAndMessages(null)
                    beaconRangeUpdateHandler = null
                }
                // Cleared so a later init can start scanning again.
                isScanning = false
            } catch (e: Exception) {
                Log.w(TAG, e, "stop failed")
            }
        }

        /**
         * Read under the same lock that setScreenTurnedOn writes with.
         */
        fun wasScreenTurnedOn(): Boolean {
            synchronized(syncRegisterScreenOnReceiver) { return screenTurnedOn }
        }

        /**
         * Live check through PermissionManager, unlike the stored Nearby flag.
         */
        fun hasLocationPermission(): Boolean {
            return permissions.hasPermission()
        }

        /**
         * Writes the opt-in that isPreferenceSet reads; requestAllPermissions sets it to the
         * combined permission result.
         */
        fun setPreference(set: Boolean) {
            Preferences.setPreference(SlitteApp.appContext, "PREF_ENABLE_BEACON_LOCATIONS", set)
        }

        /**
         * Fordert die Nearby-Message-Berechtigung an. In manueller Option online.
         */
        fun requestNearbyPermission(activity: Activity?, callback: ICallback) {
            // creates a one-shot subscription and test for permission
            val messagesClient: MessagesClient = Nearby.getMessagesClient(
                activity!!,
                NearbyForegroundScanManager.getBleOptions()
            )
            // Subscribing with emptyMessageListener acts as a probe. Success means Nearby access
            // is available, failure means it is not, and the stored flag follows that outcome.
            messagesClient
                .subscribe(
                    emptyMessageListener,
                    NearbyForegroundScanManager.getBleSubscribeOptions()
                )
                .addOnSuccessListener {
                    try {
                        // Stored before unsubscribing, so the flag is set even if the unsubscribe
                        // task fails.
                        saveNearbyPermissionGrantedOnceSecure(true)
                        // The caller gets true only once unsubscribe has completed, whatever its
                        // outcome, so the probe subscription is released first.
                        messagesClient
                            .unsubscribe(emptyMessageListener)
                            .addOnCompleteListener { task: Task<Void?>? ->
                                callback.callback(
                                    true
                                )
                            }
                    } catch (e: Exception) {
                        Log.w(TAG, e, "error in onSuccess()")
                    }
                }
                .addOnFailureListener { e: Exception ->
                    try {
                        // Storing false also turns isNearbyMessagesPermissionGranted and
                        // isAllPermissionGranted false.
                        saveNearbyPermissionGrantedOnceSecure(false)
                        callback.callback(false)
                    } catch (e1: Exception) {
                        e1.printStackTrace()
                        Log.w(TAG, e1, "error in onFailure()")
                    }
                }
        }

        /**
         * fordert die LocationPermission erneut an. Online, wenn onResume-Auto-Request, sonst bei
         * Aktivieren der Checkbox
         */
        fun requestLocationPermission(activity: Activity?, callback: ICallback) {
            // Passes the permission result straight to the caller.
            PermissionManager.checkPermission(activity, permissions) { aBoolean: Boolean ->
                callback.callback(
                    aBoolean
                )
            }
        }

        /**
         * fordert die Nearby- und die LocationPermission an. In manueller Option online.
         */
        fun requestAllPermissions(activity: Activity?, callback: ICallback) {
            // Shows the disclosure first; only onGranted goes on to the location and Nearby
            // requests.
            ProminentDisclosureUtil.requestBluetoothPermissionExt(
                activity,
                SlitteApp.appContext!!.getString(R.string.STR_LOCATION_PERMISSION_DIALOG),
                object : PermissionCallback {
                    override fun onGranted() {
                        // Chains the location request and then the Nearby request; the combined
                        // result decides the stored preference and whether scanning starts.
                        requestAllPermissionsInner(
                            activity,
                            SlitteApp.appContext!!
                                .getString(R.string.STR_LOCATION_PERMISSION_DIALOG_DENIED),
                            object : ICallback {
                                override fun callback(permissionsGranted: Boolean) {
                                    try {
                                        // Stores the result as the opt-in, so a refusal also
                                        // switches the feature off.
                                        BeaconLocationManager.setPreference(permissionsGranted)
                                        // init runs after the preference is written, because
                                        // isAllPermissionGranted reads it.
                                        if (permissionsGranted) {
                                            init()
                                        } else {
                                            stop()
                                        }
                                        callback.callback(permissionsGranted)
                                    } catch (e: Exception) {
                                        Log.w(TAG, e, "failed to set preference")
                                    }
                                }
                            }
                        )
                    }

                    // A declined disclosure leaves the stored preference untouched.
                    override fun onDenied() {
                        callback.callback(false)
                    }
                }
            )
        }

        fun requestAllPermissionsInner(activity: Activity?, customPermissionText: String, callback: ICallback) {
            // With no activity the callback is never invoked.
            if (activity == null) {
                return
            }

            // zuerst die Standort-Berechtigung anfragen,
            // danach die Nearby-Permission ermitteln.
            PermissionManager.checkLocationPermissionExtended(
                activity, true,
                object : IValueCallback<Boolean?> {
                    override fun callback(result: Boolean?) {
                        if (result == true) {
                            // The Nearby probe runs only when no grant is stored, and its result
                            // becomes the final answer.
                            if (!isNearbyMessagesPermissionGranted) {
                                requestNearbyPermission(activity, callback)
                                return
                            }
                            // Location is granted and the Nearby grant is already remembered.
                            callback.callback(true)
                        } else {
                            // Standort-Berechtigung wurde nicht erteilt.
                            callback.callback(false)
                        }
                    }
                })
        }

        /**
         * Sammelt Beacons in mehreren Durchläufen und sendet neu gefundene Beacons an den Server.
         *
         * @param trigger                Grund, weswegen dieser Request ausgeführt wird
         * @param collectIntervalMs      Abstand zwischen den Durchläufen in Millisekunden
         * @param firstCollectDurationMs null, um beim ersten Durchlauf die verbleibende Wartezeit
         * des Collectors zu verwenden, sonst wird collectIntervalMs gewartet
         * @param collectCount           Anzahl der Durchläufe
         */
        fun collectBeacons(
            trigger: Trigger?, collectIntervalMs: Int,
            firstCollectDurationMs: Int?, collectCount: Int
        ) {
            // Outside the chayns app no collection starts and the process id is left unchanged.
            if (!SlitteApp.isChaynsApp) {
                return
            }

            // nur einen Collect-Task parallel.
            // wurde bereits einer gestartet, wird nun dieser überschrieben.
            synchronized(syncCollectProcess) {
                // Bumping the id makes every pass of an earlier run return at its next check, and
                // the new run starts with no handled beacons. Example: screenOnReceiver's call
                // (DISPLAY_ON, 1000, null, 3) becomes remainingCollectCount 3 with
                // collectDurationMs null.
                this.currentCollectProcessId++
                collectBeacons(
                    trigger, collectIntervalMs, collectCount, firstCollectDurationMs, currentCollectProcessId,
                    null
                )
            }
        }

        /**
         * Runs one pass of a collection run. Only whether collectDurationMs is null matters: null
         * waits for the collector's remaining wait time, and any value waits collectIntervalMs.
         * Follow-up passes always pass collectIntervalMs, so with (1000, null, 3) the first pass
         * waits the remaining time and passes two and three wait 1000 ms each.
         */
        private fun collectBeacons(
            trigger: Trigger?, collectIntervalMs: Int, remainingCollectCount: Int,
            collectDurationMs: Int?, processId: Int, handledBeacons: Array<Beacon?>?
        ) {
            try {
                synchronized(syncCollectProcess) {
                    // A stale run is dropped here. The recursive call from each posted pass also
                    // comes through this check, so a replacement takes effect at the next pass.
                    if (processId != this.currentCollectProcessId) {
                        Log.v(
                            TAG,
                            "collectBeacons, process id was overriden, processId: " + processId + ", currentCollectProcessId: " + this.currentCollectProcessId
                        )
                        return
                    }
                }

                Log.v(
                    TAG,
                    "collectBeacons... (trigger: " + trigger + ", collectIntervalMs: " + collectIntervalMs + ", remainingCollectCount: " + remainingCollectCount + ", processId: " + processId + ")"
                )
                // Without all permissions the run ends at this pass and no further pass is
                // scheduled.
                if (this.isAllPermissionGranted) {
                    // wartet bis wieder Beacons verwendet werden dürfen
                    val waitTime: Long = if (collectDurationMs == null) {
                        beaconCollector.getRemainingWaitTime(collectIntervalMs)
                    } else {
                        collectIntervalMs.toLong()
                    }

                    Log.v(TAG, "remainingWaitTime for collecting beacons: " + waitTime + " ms")

                    // Keeps scanning and the screen-on receiver active; once they are running,
                    // repeated calls do nothing.
                    init()
                    // Resets the flag that screenOnReceiver sets just before it starts a run.
                    setScreenTurnedOn(false)

                    // Drops any pass still pending from an earlier run, so only this one fires.
                    if (this.beaconCollectorHandler != null) {
                        beaconCollectorHandler!!.removeCallbacksAndMessages(null)
                    }
                    // bei abgelaufener Wartezeit sofort starten
                    val delay: Long = if (waitTime <= 0L) 0L else waitTime
                    // A remaining wait time of zero or less is clamped to 0, so the pass runs at
                    // once. Because the handler uses the main looper, the pass and its recursive
                    // call run on the UI thread.
                    this.beaconCollectorHandler = Handler(Looper.getMainLooper())
                    beaconCollectorHandler!!.postDelayed({
                        // Local copy, so the updated handled set can be handed to the next pass
                        // without changing the captured parameter.
                        var handledBeacons = handledBeacons
                        try {
                            val newValidBeacons = beaconCollector.getValidBeacons()
                            // Beacons are sent only when the valid ones include some missing from
                            // handledBeacons. Those are added to the handled set, so later passes
                            // of this run compare against them.
                            val newUnhandledBeacons = beaconCollector.getNewBeacons(
                                handledBeacons, newValidBeacons
                            )
                            if (newUnhandledBeacons != null && newUnhandledBeacons.isNotEmpty()) {
                                handledBeacons = beaconCollector.addNewBeacons(
                                    handledBeacons,
                                    newUnhandledBeacons
                                )
                                Log.v(
                                    TAG,
                                    "handled beacons were updated, handled beacons: " + beaconCollector.printBeaconIds(
                                        handledBeacons
                                    )
                                )
                                // neue Beacons an Server senden
                                sendDetectedBeacons(newUnhandledBeacons, trigger)
                            } else if (newValidBeacons != null && newValidBeacons.isNotEmpty()) {
                                // beacon gleich, keine antwort notwendig
                                Log.v(TAG, "all beacons were already handled")
                            } else {
                                Log.v(TAG, "no beacon found!")
                            }

                            // weitere Durchläufe übrig, nächsten Durchlauf starten
                            if (remainingCollectCount > 1) {
                                // Recurses with remainingCollectCount - 1 and a non-null duration;
                                // a count of 1 ends the run after this pass. Example: a count of 3
                                // gives passes with counts 3, 2 and 1.
                                collectBeacons(
                                    trigger,
                                    collectIntervalMs,
                                    remainingCollectCount - 1,
                                    collectIntervalMs,
                                    processId,
                                    handledBeacons
                                )
                            }
                        } catch (e: Exception) {
                            Log.w(TAG, e, "failed to collectBeacons")
                        }
                    }, delay)
                } else {
                    Log.w(TAG, "collectBeacons, location permission not granted")
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "failed to collectBeacons")
            }
        }

        /**
         * Sendet Beacon-Daten an den Beacon-Dienst für die Standortbekanntgabe oder verwendet
         * bereits zwischengespeicherte Antworten.
         *
         * @param newBeacons Liste der zu sendenden Beacons
         * @param trigger    WODURCH geschah der Trigger
         */
        fun sendDetectedBeacons(newBeacons: Array<Beacon?>?, trigger: Trigger?) {
            try {
                // Null or empty input is logged and ignored.
                if (newBeacons == null || newBeacons.size == 0) {
                    Log.d(TAG, "no beacon detected")
                    return
                }

                // A null result sends the whole batch to the server; a non-null result is handled
                // directly as the responses, with no request.
                val cachedActions = responseCache.checkAllBeaconsAreCached(newBeacons)
                if (cachedActions == null) {
                    Log.v(
                        TAG,
                        "USE beacons (send to backend), beacons: " + beaconCollector.printBeaconIds(newBeacons)
                    )
                    val beaconRequest = BeaconLocationRequest(trigger, newBeacons)
                    // Responses come back through the callback and take the same
                    // handleNetworkResponses path as cached ones.
                    requestHandler.sendDetectedBeacons(
                        beaconRequest, true,
                        object : BeaconLocationRequestHandler.Callback {
                            override fun onResult(responses: Array<BeaconLocationResponse>) {
                                handleNetworkResponses(responses)
                            }
                        }
                    )
                } else {
                    Log.v(
                        TAG,
                        "USE beacons (use actions from cache), beacons: " + beaconCollector.printBeaconIds(cachedActions)
                    )
                    // Cached responses are handled on a new thread instead of the caller's.
                    // handleNetworkResponses takes a lock, so this cannot interleave with a
                    // network result.
                    Thread(
                        Runnable {
                            handleNetworkResponses(cachedActions)
                        }
                    ).start()
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "error in sendDetectedBeacons")
            }
        }

        /**
         * Handles at most one location-opening action per batch. Example: for
         * [OPEN_CHAYNS_LOCATION, other, OPEN_CHAYNS_LOCATION] the first two entries are handled
         * and the third is skipped.
         */
        fun handleNetworkResponses(responses: Array<BeaconLocationResponse>) {
            try {
                // The lock keeps the cache thread and the network callback from handling batches
                // at the same time.
                synchronized(syncNetworkResponses) {
                    var openedLocationDialog = false

                    // Old push entries are cleared once per batch, before any beacon is marked as
                    // found.
                    LocalPushManager.getInstance().removeOldEntries()

                    for (action in responses) {
                        if (action.actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
                            if (!openedLocationDialog) {
                                handleNetworkResponse(action)
                                openedLocationDialog = true
                            }
                        } else {
                            handleNetworkResponse(action)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "error in handleNetworkResponses")
            }
        }

        /**
         * Handles one response: either the deprecated location path or the generic action, then
         * marks the beacon as found.
         */
        private fun handleNetworkResponse(action: BeaconLocationResponse) {
            // A deprecated location response whose action does not parse as ChaynsLocation opens
            // chaynsLocation directly and returns, skipping the found marker below.
            if (action.deprecatedActionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value) {
                if (action.parseAction(ChaynsLocation::class.java) == null) {
                    val chaynsAction = action.chaynsLocation
                    BeaconActionManager.openChaynsLocation(chaynsAction)
                    return
                }
            }

            val actionType: Int = BeaconAction.getActionType(action.action)

            // Location-opening and CC actions are suppressed when the trigger is CHAYNS_CALL; all
            // other actions run for every trigger.
            if (action.trigger == Trigger.CHAYNS_CALL &&
                (actionType == BeaconAction.Type.OPEN_CHAYNS_LOCATION.value ||
                actionType == BeaconAction.Type.CC_ACTION.value)
            ) {
                Log.v(TAG, "deny open location; cause beacon was found by service!")
            } else {
                BeaconActionManager.handleAction(action.action, action.beaconId)
            }

            // Beacon als gefunden markieren, sofern er nicht verlassen wurde
            if (action.eventType != Beacon.EventType.EXIT.value) {
                // Runs for handled and suppressed actions alike; only EXIT events are left
                // unmarked.
                LocalPushManager.getInstance().updateBeaconFound(action.beaconId, true)
            }
        }

        /**
         * Starts scanning only once until stop clears isScanning.
         */
        private fun startNearbyForegroundScan() {
            if (!SlitteApp.isChaynsApp) {
                return
            }
            if (this.isScanning) {
                return
            }
            // Needs a live SlitteActivity because BleManager scans through it.
            if (SlitteActivity.instance == null || !isAllPermissionGranted) {
                return
            } // ohne Berechtigungen kein Scan

            Log.v(TAG, "startNearbyForegroundScanning")
            // isScanning is set only after this call, so an exception from BleManager leaves it
            // false and lets a later init try again.
            BleManager.startNearbyForegroundScanning(SlitteActivity.instance!!, beaconReceiver)
            isScanning = true
        }

        /**
         * Scan callback: only Beacon-type discoveries and losses reach beaconCollector, and
         * distance and signal updates are ignored.
         */
        private val beaconReceiver: NearbyForegroundSubscription = object : NearbyForegroundSubscription() {
            override fun onSubscriptionExpired() {
                Log.i(TAG, "onSubscriptionExpired()")
            }

            override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
                try {
                    if (type != AirdentifyBase.Type.Beacon) {
                        return
                    }
                    // Every discovery is reported as an ENTER event; the remaining arguments are
                    // constants here.
                    beaconCollector.onFoundBeacon(
                        id,
                        Beacon.EventType.ENTER,
                        type,
                        -1.0, true
                    )
                } catch (e: Exception) {
                    Log.w(TAG, e, "onAirdentifyDiscovered() error")
                }
            }

            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
                try {
                    if (type != AirdentifyBase.Type.Beacon) {
                        return
                    }
                    // Loss is handed to the collector with a 5000 ms delay, and onLostBeacon runs
                    // from the delayed callback, not at once, unless the beacon was heard again.
                    beaconCollector.onLostBeaconDelayed(
                        id,
                        type,
                        5000
                    ) { lost ->
                        if (lost == null) return@onLostBeaconDelayed
                        beaconCollector.onLostBeacon(
                            id,
                            type, true
                        )
                    }
                } catch (e: Exception) {
                    Log.w(TAG, e, "onAirdentifyLost() error")
                }
            }

            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
            }

            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, signal: BleSignal?) {
            }
        }

        /**
         * Registers only once, using the flag under the lock. ACTION_SCREEN_ON is delivered only
         * to receivers registered at runtime, as this one is.
         */
        private fun registerScreenOnEvent() {
            try {
                synchronized(syncRegisterScreenOnReceiver) {
                    if (receiverRegistered) {
                        return
                    }
                    val filter = IntentFilter(Intent.ACTION_SCREEN_ON)
                    // Registered on the application context, so it stays active regardless of any
                    // activity until stop unregisters it.
                    SlitteApp.appContext!!.registerReceiver(screenOnReceiver, filter)
                    receiverRegistered = true
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "registerScreenOnEvent failed")
            }
        }

        /**
         * Skips when nothing is registered, because unregistering an unknown receiver throws
         * IllegalArgumentException.
         */
        private fun unregisterScreenOnEvent() {
            try {
                synchronized(syncRegisterScreenOnReceiver) {
                    if (!receiverRegistered) {
                        return
                    }
                    SlitteApp.appContext!!.unregisterReceiver(screenOnReceiver)
                    receiverRegistered = false
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "unregisterScreenOnEvent failed")
            }
        }

        private val screenOnReceiver: BroadcastReceiver = object : BroadcastReceiver() {
            // Each screen-on starts a new three-pass run at 1000 ms intervals and replaces any
            // running one. It also sets the flag that the first pass resets.
            override fun onReceive(context: Context, intent: Intent) {
                setScreenTurnedOn(true)
                Log.d(TAG, "DISPLAY_ON, collect beacons...")
                collectBeacons(
                    Trigger.DISPLAY_ON,
                    1000,
                    null, 3
                )
            }
        }

        private fun setScreenTurnedOn(newScreenTurnedOn: Boolean) {
            synchronized(syncRegisterScreenOnReceiver) { screenTurnedOn = newScreenTurnedOn }
        }

        /**
         * Gibt an, ob bereits einmal die Nearby-Message Berechtigung erteilt wurde.
         *
         * @return true, wenn die Nearby-Permission gesetzt wurde.
         */
        fun wasNearbyPermissionGrantedOnce(): Boolean {
            // Reads the flag from its own preferences file; false if no probe has ever succeeded.
            val sharedPreferences = SlitteApp.appContext!!.getSharedPreferences(
                sp_nearbyPermissionGranted,
                Context.MODE_PRIVATE
            )
            return sharedPreferences.getBoolean(key_nearbyPermissionGranted, false)
        }

        private fun saveNearbyPermissionGrantedOnce(granted: Boolean): Boolean {
            val sharedPreferences = SlitteApp.appContext!!.getSharedPreferences(
                sp_nearbyPermissionGranted,
                Context.MODE_PRIVATE
            )
            val prefsEditor = sharedPreferences.edit()
            prefsEditor.putBoolean(key_nearbyPermissionGranted, granted)
            // commit writes synchronously and reports success; the caller ignores that result.
            return prefsEditor.commit()
        }

        fun saveNearbyPermissionGrantedOnceSecure(granted: Boolean) {
            try {
                // Writes only when the stored value differs. Exceptions are logged rather than
                // thrown, so the Nearby task callbacks that call this keep running.
                if (wasNearbyPermissionGrantedOnce() != granted) {
                    saveNearbyPermissionGrantedOnce(granted)
                }
            } catch (e: Exception) {
                Log.w(TAG, e, "saveNearbyPermissionGrantedOnceSecure($granted) exception")
            }
        }

        /**
         * Used only by the permission probe in requestNearbyPermission. The same instance must be
         * passed to subscribe and unsubscribe so that the probe subscription is removed.
         */
        private val emptyMessageListener: MessageListener = NearbyMessagesListenerExt()
    }
}
