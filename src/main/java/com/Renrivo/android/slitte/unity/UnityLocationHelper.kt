/*
 * Gets GPS ready for Unity-side callers: useGPS checks the location permission, has Play services
 * offer to turn on high-accuracy location when the GPS provider is off, and can start a warmup
 * that keeps the provider producing fixes. State lives in the companion object and is shared by
 * all calls. showDialog gates both explanatory dialogs. lastLocationResolveCallback joins
 * enableGPS to forwardLocationResolutionResult, which must receive the activity result for
 * LOCATION_RESOLVE_CODE before enableGPS can resume.
 */
package com.Renrivo.android.slitte.unity

import android.app.Activity
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.LocationSettingsRequest
import com.google.android.gms.location.LocationSettingsStatusCodes
import com.renrivo.javaLogger.Log
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

/**
 * Helps if location features needed. Location services must be enabled, and the
 * user should be allowed to decide whether GPS should be turned on or not.
 */
internal class UnityLocationHelper {
    companion object {
        private val TAG = UnityLocationHelper::class.java.name

        /**
         * Written by each useGPS call, so both dialogs follow the most recent call's choice; false
         * until then.
         */
        private var showDialog = false

        /**
         * location request code.
         */
        const val LOCATION_RESOLVE_CODE = 10000

        private fun getLocationManager(context: Context): LocationManager {
            return context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        }

        internal fun isGPSEnabled(context: Context): Boolean {
            val locationManager = getLocationManager(context)
            // Only the GPS provider counts, so network-based location being on still yields false.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        }

        internal fun showGPSRequiredDialog(context: Context) {
            if (!showDialog) return
            NativeDialog.Builder(context).setMessage(context.getString(R.string.unityPlayer_dialog_gpsPermRequired))
                    .addButton(context.getString(R.string.ok)) {
                        it.dismiss()
                    }.build().show()
        }

        /**
         * Shown only from forwardLocationResolutionResult, when the user cancels or GPS is still
         * off after accepting.
         */
        private fun showGPSNotEnabledDialog(context: Context) {
            if (!showDialog) return
            NativeDialog.Builder(context).setMessage(context.getString(R.string.unityPlayer_dialog_gpsNotEnabled))
                    .addButton(context.getString(R.string.ok)) {
                        it.dismiss()
                    }.build().show()
        }

        /**
         * Suspends until the location settings check for a high-accuracy request resolves. Returns
         * true when the settings are satisfied, or after the user accepts the resolution and the GPS
         * provider reports enabled.
         */
        internal suspend fun enableGPS(activity: Activity): Boolean {
            return suspendCoroutine { continuation ->
                val locationRequest = LocationRequest.create().apply {
                    priority = LocationRequest.PRIORITY_HIGH_ACCURACY
                }

                val builder = LocationSettingsRequest.Builder().addLocationRequest(locationRequest)

                builder.setAlwaysShow(true)

                LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build()).addOnCompleteListener { task ->
                    try {
                        // Throws the task's failure as ApiException, moving control to the
                        // status-code switch below; on success the response itself is not needed.
                        task.getResult(ApiException::class.java)
                        // The settings are satisfied already
                        continuation.resume(isGPSEnabled(activity))
                    } catch (e: ApiException) {
                        when (e.statusCode) {
                            CommonStatusCodes.RESOLUTION_REQUIRED -> {
                                try {
                                    Log.v(TAG, "Location resolution required. Starting...")

                                    // Stored before the resolution starts so the activity result
                                    // can find it; the slot holds one callback, so a later call
                                    // replaces it.
                                    lastLocationResolveCallback = { isActivated ->
                                        continuation.resume(isActivated)
                                    }

                                    val resolvable = e as? ResolvableApiException
                                    // The user's answer comes back as an activity result with
                                    // LOCATION_RESOLVE_CODE; until it reaches
                                    // forwardLocationResolutionResult the coroutine stays
                                    // suspended.
                                    resolvable?.startResolutionForResult(activity,
                                            LOCATION_RESOLVE_CODE)
                                } catch (exception: Exception) {
                                    Log.e(TAG, exception, "Unable to resole location")
                                    continuation.resume(false)
                                }
                            }
                            LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE -> {
                                Log.i(TAG, "Location not available on device")
                                continuation.resume(false)
                            }
                            // e.g. no Play services on the device
                            else -> {
                                Log.i(TAG, "Location settings not checked: ${e.statusCode}")
                                continuation.resume(false)
                            }
                        }
                    }
                }
            }
        }

        fun startGPSWarmup(context: Context) {
            Log.v(TAG, "Start gps warmup")
            val locationManager = getLocationManager(context)

            // Zero minimum time and distance ask for every fix; this needs location permission at
            // runtime, which useGPS confirms first.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0f, gpsListener)
        }

        fun stopGPSWarmup(context: Context) {
            Log.v(TAG, "Stop gps warmup")
            val locationManager = getLocationManager(context)
            // Removal works because the same gpsListener instance was registered in
            // startGPSWarmup.
            locationManager.removeUpdates(gpsListener)
        }

        // Keeps GPS running during warmup; the received locations are ignored.
        private val gpsListener = LocationListener {
        }

        /**
         * Set by enableGPS, invoked and then cleared by forwardLocationResolutionResult; invoking
         * it resumes the suspended enableGPS.
         */
        internal var lastLocationResolveCallback: ((isActivated: Boolean) -> Unit)? = null

        /**
         * Receives the result code of the resolution started in enableGPS. For example, RESULT_OK
         * with GPS on resumes with true, RESULT_OK with GPS off or RESULT_CANCELED resumes with
         * false, and any other code invokes nothing.
         */
        fun forwardLocationResolutionResult(context: Context, resultCode: Int) {
            when (resultCode) {
                Activity.RESULT_CANCELED -> {
                    Log.i(TAG, "GPS activation was canceled")
                    showGPSNotEnabledDialog(context)
                    lastLocationResolveCallback?.invoke(false)
                }
                Activity.RESULT_OK -> {
                    // Accepting the dialog is not taken as proof; the provider is queried again.
                    if (UnityLocationHelper.isGPSEnabled(context)) {
                        lastLocationResolveCallback?.invoke(true)
                    } else {
                        Log.e(TAG, "GPS was enabled but isn't enabled")
                        showGPSNotEnabledDialog(context)
                        lastLocationResolveCallback?.invoke(false)
                    }
                }
            }

            // Clearing after every call means a repeated result cannot resume the same
            // continuation twice, which would throw IllegalStateException.
            lastLocationResolveCallback = null
        }


        /**
         * Use the gps positioning. If not enabled, this method queries the user,
         * to activate gps.
         *
         * @param activity currently active activity
         */
        suspend fun useGPS(activity: Activity, showDialog: Boolean = false, startWarmup: Boolean = true): Boolean {
            val gpsResult = suspendCoroutine<Boolean> { continuation ->

                this.showDialog = showDialog

                PermissionManager.checkPermission(activity, PermissionManager.PERMISSIONS.LOCATION, object : IValueCallback<Boolean> {
                    override fun callback(b: Boolean) {
                        if (!b) {
                            Log.v(TAG, "Location permissions denied.")
                            continuation.resume(false)
                            showGPSRequiredDialog(activity)
                        } else if (!isGPSEnabled(activity)) {
                            // The callback is not a suspend function, so a new Main-dispatcher
                            // coroutine runs enableGPS and passes its result on.
                            CoroutineScope(Dispatchers.Main).launch {
                                val enabled = enableGPS(activity)
                                continuation.resume(enabled)
                            }
                        } else { // GPS is already enabled
                            continuation.resume(true)
                        }
                    }
                })
            }

            // Warmup starts only after permission is granted and GPS is on; with startWarmup =
            // false the caller gets the result with no updates requested.
            if (gpsResult && startWarmup)
                startGPSWarmup(activity)

            return gpsResult
        }
    }


}
