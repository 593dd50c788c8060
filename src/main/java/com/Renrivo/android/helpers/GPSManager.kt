/*
 * Supplies the device location, using Google Play's fused location client when Play services are
 * available and the platform LocationManager otherwise. Initialisation picks a starting location:
 * a placeholder at (-1, -1) with provider "none", or the network provider's cached fix on the
 * platform path. startLiveLocationData stores one live callback and registers for repeated
 * updates, stopLiveLocationData unregisters them, and getLastLocation answers once, falling back
 * to a one-shot platform listener. Every path that receives a fix writes it into lastKnownLocation
 * and reports a GPSLocation copy whose errorCode tells callers how the value was obtained.
 */
package com.Renrivo.android.helpers

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import androidx.core.content.ContextCompat
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.renrivo.javaLogger.Log

object GPSManager {
    /**
     * Platform listener for live updates, kept so it can be unregistered when live updates restart
     * or stop.
     */
    private var locationLiveListener: LocationListener? = null

    /**
     * Receiver of live updates; each startLiveLocationData call replaces it, and
     * stopLiveLocationData leaves it set.
     */
    private var liveLocationCallback: IValueCallback<GPSLocation>? = null
    private val TAG = GPSManager::class.java.name

    /**
     * Copies the given Location through the platform copy constructor and adds errorCode: null for
     * live updates, 0 for a one-shot success, 1 when no provider or permission is available, and 2
     * when a fused result carried no location.
     */
    class GPSLocation(l: Location) : Location(l) {
        var errorCode: Int? = null
            private set

        constructor(l: Location, errorCode: Int?) : this(l) {
            this.errorCode = errorCode
        }
    }

    /**
     * Hints passed to LocationManager: an update is wanted only after 5 m of movement and at least
     * MIN_TIME_BW_UPDATES apart (1000 * 1 = 1000 ms).
     */
    private const val MIN_DISTANCE_CHANGE_FOR_UPDATES: Float = 5f // 5 meters
    private const val MIN_TIME_BW_UPDATES = (1000 // 1 second
            * 1).toLong()

    /**
     * Public read, private write; it holds the placeholder until the first real fix replaces it.
     */
    lateinit var lastKnownLocation: Location
        private set
    private var fusedLocationProviderClient: FusedLocationProviderClient? = null
    /**
     * Assigned only in the Play services branch of init, and read only by the Play services
     * branches of start and stop.
     */
    private lateinit var requestLocationCallback: LocationCallback

    init {
        // invalid location object, used until a real location is known
        var location = Location("none")
        location.latitude = -1.0
        location.longitude = -1.0

        // Availability is checked once here to pick the client, and checked again on each later
        // call.
        if (SlitteApp.checkGooglePlayAvailability()) {
            SlitteApp.appContext?.let { context ->
                fusedLocationProviderClient =
                    LocationServices.getFusedLocationProviderClient(context)
            }

            // this callback gets the live updates requested in startLiveLocationData
            requestLocationCallback = object : LocationCallback() {
                // When the result has no last location, the previous lastKnownLocation is re-sent
                // with errorCode 2, so listeners still get a value on every result.
                override fun onLocationResult(locationResult: LocationResult) {
                    var errorCode: Int? = null
                    // Set the location to the most recent from the list
                    val last = locationResult.lastLocation
                    if (last == null) {
                        errorCode = 2
                    } else {
                        lastKnownLocation = last
                    }
                    liveLocationCallback?.callback(GPSLocation(lastKnownLocation, errorCode))
                }
            }

            // need to set the lat/long to something in case we try to access it before we get a real location
            lastKnownLocation = location
        } else {
            // use the platform location services when Google Play services are unavailable

            var locationManager: LocationManager? = null
            // The location service is fetched only when fine or coarse permission is held, so the
            // cached-fix read below only runs with permission.
            if (hasGPSPermissions()) {
                locationManager =
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager
            }

            if (locationManager != null) {
                // The network provider's cached fix may be null, in which case the placeholder
                // stays.
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
                    ?: location

                lastKnownLocation = location
                liveLocationCallback?.callback(GPSLocation(lastKnownLocation, null))
            } else {
                lastKnownLocation = location
            }
        }
    }

    /**
     * Returns true if either fine or coarse location permission is granted, and false when no app
     * context exists.
     */
    private fun hasGPSPermissions(): Boolean {
        SlitteApp.appContext?.let {
            return if ((ContextCompat.checkSelfPermission(
                    it,
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED) ||
                (ContextCompat.checkSelfPermission(
                    SlitteApp.appContext!!,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED)) {
                true
            } else {
                false
            }
        }

        // no app context available
        return false
    }

    /**
     * On the platform path nothing happens unless a listener was registered and permission is
     * still held; the listener field is not cleared afterwards.
     */
    fun stopLiveLocationData() {
        if (SlitteApp.checkGooglePlayAvailability()) {
            fusedLocationProviderClient?.removeLocationUpdates(requestLocationCallback)
        } else {
            if (locationLiveListener != null) {
                val locationManager: LocationManager? =
                    if (hasGPSPermissions()) {
                        SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                    } else {
                        null
                    }

                if (locationManager != null) {
                    locationManager.removeUpdates(locationLiveListener!!)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun startLiveLocationData(_callback: IValueCallback<GPSLocation>) {
        liveLocationCallback = _callback

        if (SlitteApp.checkGooglePlayAvailability()) {
            // One fused request at high accuracy, with both interval and fastest interval set to
            // 1000 * 0.5 = 500 ms.
            val request = LocationRequest.create()
            request.priority = LocationRequest.PRIORITY_HIGH_ACCURACY

            request.interval = (1000 // 1 second
                    * 0.5).toLong()
            request.fastestInterval = (1000 // 1 second
                    * 0.5).toLong()
            // Results are delivered on the main looper, so onLocationResult and the live callback
            // run on the main thread.
            fusedLocationProviderClient?.requestLocationUpdates(
                request,
                requestLocationCallback,
                Looper.getMainLooper())

        } else {
            val locationManager: LocationManager? =
                if (hasGPSPermissions()) {
                    SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
                } else {
                    null
                }

            if (locationManager != null) {

                // Unregisters a listener left from an earlier start, so repeated calls do not
                // leave two listeners delivering to the callback.
                locationLiveListener?.let { locationManager.removeUpdates(it) }
                // forwards every live location update to the live callback
                locationLiveListener = object : LocationListener {
                    // Each platform update overwrites lastKnownLocation before the callback gets
                    // its copy.
                    override fun onLocationChanged(location: Location) {
                        lastKnownLocation = location
                        liveLocationCallback?.callback(GPSLocation(lastKnownLocation, null))
                    }
                }

                // getting GPS status
                val isGPSEnabled: Boolean = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)

                // getting network status
                val isNetworkEnabled: Boolean = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                // The network provider is preferred; GPS is used only when network is disabled,
                // and when both are disabled nothing is registered and the callback never fires.
                if (isNetworkEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationLiveListener!!)
                } else if (isGPSEnabled) {
                    locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MIN_TIME_BW_UPDATES,
                        MIN_DISTANCE_CHANGE_FOR_UPDATES,
                        locationLiveListener!!)
                }
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun getLastLocation(callback: IValueCallback<GPSLocation>) {
        if (SlitteApp.checkGooglePlayAvailability()) {
            fusedLocationProviderClient?.lastLocation
                ?.addOnSuccessListener { location ->
                    if (location != null) {
                        lastKnownLocation = location
                        callback.callback(GPSLocation(lastKnownLocation, 0))
                    } else {
                        // Fallback to basic location services
                        getLastLocationFallback(callback)
                    }
                }?.addOnFailureListener { e ->
                    Log.d(TAG, e, "error getting last known location")
                    // Fallback to basic location services
                    getLastLocationFallback(callback)
                }
        } else {
            getLastLocationFallback(callback)
        }
    }

    @SuppressLint("MissingPermission")
    private fun getLastLocationFallback(callback: IValueCallback<GPSLocation>) {
        val locationManager: LocationManager? = if (hasGPSPermissions()) {
            SlitteApp.appContext?.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        } else {
            null
        }

        locationManager?.let {
            try {
                // getting GPS status
                val gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                // getting network status
                val networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)

                if (gpsEnabled || networkEnabled) {
                    // delivers the first received location once and stops listening
                    val locationListener = object : LocationListener {
                        override fun onLocationChanged(location: Location) {
                            // The listener unregisters itself before reporting, so only the first
                            // fix is delivered.
                            locationManager.removeUpdates(this)
                            lastKnownLocation = location
                            callback.callback(GPSLocation(lastKnownLocation, 0))
                        }
                    }
                    // Same preference as the live path: network first, GPS only when network is
                    // disabled.
                    if (networkEnabled) {
                        locationManager.requestLocationUpdates(
                            LocationManager.NETWORK_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            locationListener)
                    } else {
                        locationManager.requestLocationUpdates(
                            LocationManager.GPS_PROVIDER,
                            MIN_TIME_BW_UPDATES,
                            MIN_DISTANCE_CHANGE_FOR_UPDATES,
                            locationListener)
                    }
                } else {
                    val location = Location("none")
                    // no location found, return invalid location object
                    location.latitude = -1.0
                    location.longitude = -1.0
                    // Neither provider is enabled, so the caller gets a fresh placeholder at (-1,
                    // -1); lastKnownLocation is left unchanged.
                    callback.callback(GPSLocation(location, 1))
                }
            } catch (e: Exception) {
                // Any exception while querying or registering is logged, and the callback is not
                // invoked in that case.
                Log.e(TAG, e)
            }

        } ?: kotlin.run {
            // no location found, return invalid location object
            val location = Location("none")
            location.latitude = -1.0
            location.longitude = -1.0
            // Reached when the location manager is null, giving the same placeholder result with
            // errorCode 1.
            callback.callback(GPSLocation(location, 1))
        }
    }
}
