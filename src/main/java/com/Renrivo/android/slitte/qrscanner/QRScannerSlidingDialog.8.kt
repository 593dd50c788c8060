package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.location.LocationManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.View
import androidx.core.content.ContextCompat

import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.DeviceManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import java.io.IOException
import java.util.TimeZone
import java.util.UUID
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

import unnamed.Blescan

class QRScannerSlidingDialog(
    private val mActivity: Activity,
    private val mParentView: SlidingUpPanelLayout
) {
    /**
     * value matches the toggle switch's checked position, which is compared against
     * PERMANENT.value.
     */
    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4);
    }

    private var slidingColor = 0
    private var slidingGreyColor = 0
    private var cameraPermissionAsked = false
    private val mDataDirtClient: OkHttpClient = OkHttpClient()

    private var scannerMode = ScannerMode.NORMAL

    private var hasCameraPermission: Boolean? = null

    internal var isPermanentClicked = false
    private var isShowingCameraOverlay = false
    private var isWaitingExecution = false
    private var mLastDetectedBarcodeValue: String? = null
    private val clearLastDetectionRunnable = Runnable { mLastDetectedBarcodeValue = null }
    private val clearWaitingRunnable = Runnable {
        // The reset is posted to the main looper so it runs on the UI thread.
        Handler(Looper.getMainLooper()).postDelayed({
            if (isWaitingExecution()) {
                resetWaitAnimation()
            }
        }, 0L)
    }
    /**
     * Handler() with no arguments binds to the looper of the thread that creates this object.
     */
    private val lastDetectedValueHandler = Handler()


    private var llErrorNoPermission: QrScannerErrorNoPermission? = null
    private var qrCodeCallback: Callback<Boolean>? = null

    private fun scanBleDevicesForQrCode(code: String) {
        // Abort if permissions or features are missing
        if (PermissionManager.PERMISSIONS.LOCATION.hasPermission() &&
            DeviceManager.getDeviceState(mActivity, LocationManager.GPS_PROVIDER) ==
            GetAccessStateCall.DeviceStatus.ENABLED &&
            BluetoothManager.getInstance().isBluetoothEnabled
        ) {
            // Get UUID
            val uniqueDeviceId = Preferences.getPreference(
                SlitteApp.Companion.getAppContext(),
                PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null
            )
            // With no stored id, a new UUID is saved and this call sends nothing; the stored id is
            // only used from the next scan on.
            if (uniqueDeviceId == null) {
                Log.e(
                    TAG,
                    "ScanBleDevicesForQrCode. Missing uniqueDeviceId. Create new one!"
                )
                Preferences.setPreference(
                    SlitteApp.Companion.getAppContext(), PREF_BLE_SCAN_UNIQUE_DEVICE_ID,
                    UUID.randomUUID().toString()
                )
                return
            }

            // Get ScanDevice
            val operatingSystem = "Android"
            val osVersion = Build.VERSION.SDK_INT.toString()
            val scanDevice = Blescan.ScanDevice.newBuilder()
                .setUniqueDeviceId(uniqueDeviceId)
                .setOperatingSystem(operatingSystem)
                .setOsVersion(osVersion)
                .build()

            // Get location
            var longitude: Double? = null
            var latitude: Double? = null
            // getLastKnownLocation can throw or return null; either way the scan still goes ahead,
            // just without a position.
            try {
                val l = mActivity.getSystemService(Context.LOCATION_SERVICE) as LocationManager
                val gps = l.getLastKnownLocation(LocationManager.GPS_PROVIDER)
                longitude = gps?.longitude
                latitude = gps?.latitude
            } catch (e: Exception) {
                e.printStackTrace()
                Log.w(TAG, e, "ScanBleDevicesForQrCode. Failed to get location")
            }

            // GeoPoint Optional
            var position: Blescan.GeoPoint? = null
            // A position is set only when both coordinates are known; otherwise the optional
            // GeoPoint stays unset.
            if (longitude != null && latitude != null) {
                position = Blescan.GeoPoint.newBuilder()
                    .setLatitude(latitude)
                    .setLongitude(longitude)
                    .build()
            }

            // Get ProtoDateTimeOffset
            val timestamp = System.currentTimeMillis()
            // TimeZone.getOffset returns milliseconds and includes daylight saving at that
            // instant, so UTC+2 gives 7200000 / 1000 / 60 = 120.0 minutes.
            val offsetTz: Double = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                .toDouble() / 1000 / 60
            val deviceTime = Blescan.ProtoDateTimeOffset.newBuilder()
                .setTimestamp(timestamp)
                .setOffsetMinutes(offsetTz)
                .build()


            BleManager(mActivity).scanAllBleDevices { devices: List<Blescan.NearbyDevice?>? ->
                devices?.let {
                    // A null or empty device list sends no request.
                    if (it.size > 0) {
                        val scan = Blescan.Scan.newBuilder()
                            .setCallingCode(code)
                            .setDeviceTime(deviceTime)
                            .setScanDevice(scanDevice)
                            .addAllNearbyDevices(it)
                        position?.let { p -> scan.setPosition(p) }
                        sendBleDevicesToDataDirt(scan.build())
                    }
                }
            }
        }
    }

    private fun sendBleDevicesToDataDirt(scan: Blescan.Scan) {
        val requestBody: RequestBody = scan.toByteArray()
            .toRequestBody("application/protobuf".toMediaType())
        val request: Request = Request.Builder()
            .url("https://scan-api.example/data-dirt/api/Scan")
            .header("User-Agent", SlitteApp.Companion.getUserAgent())
            .header(
                "Authorization",
                "Bearer " + LoginManager.getInstance().getCurrentToken()
            )
            .header("Content-Type", "application/protobuf")
            .post(requestBody)
            .build()

        val call = mDataDirtClient.newCall(request)
        // enqueue runs the request asynchronously, so these callbacks do not run on the main
        // thread and must not touch views.
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e, "SendBleDevicesToDataDirt. Failed due timeout")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read into a string before the response is closed so it can be logged
                // on a non-200 status.
                val body = response.body?.string()

                // success?
                if (code == 200) {
                    Log.d(TAG, "SendBleDevicesToDataDirt. Success")
                } else {
                    Log.e(
                        TAG,
                        "SendBleDevicesToDataDirt. Failed due http status",
                        LogData().add("httpCode", code).add("httpBody", body)
                    )
                }

                // Close http stream
                response.close()
            }
        })
    }

    private fun setQrIconColor(color: Int) {
        getQrIcon().backgroundTintList = ColorStateList.valueOf(color)
        // The tint is reset after 500 ms; touch on the panel is turned back on after 2000 ms,
        // independently of the tint.
        Handler(Looper.getMainLooper()).postDelayed({
            getQrIcon().backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    mActivity,
                    R.color.custom_bootom_nav_bar_inactive_light_mode
                )
            )
        }, (500).toLong())
        Handler(Looper.getMainLooper()).postDelayed({ mParentView.setTouchEnabled(true) }, (2000).toLong())
    }

    private fun handleScanResult(result: Intent, code: String) {
        // PERMANENT keeps the camera running so further codes can be scanned.
        if (scannerMode != ScannerMode.PERMANENT) {
            stopCamera()
        }
        val currentActivity = SlitteActivity.getInstance()
        val chaynsLocationFragment = currentActivity!!.getNavigationManager().chaynsLocationFragment

        // The result goes straight through unless the panel is collapsed, the toggle is on
        // PERMANENT, and either a web dialog or a non-sticky location fragment is shown.
        if (mParentView.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED ||
            getToggleSwitch().getCheckedPosition() != ScannerMode.PERMANENT.value ||
            (WebDialogWrapper.getInstance()?.isWebDialogShown() != true &&
                    !(chaynsLocationFragment?.isShown() == true && !chaynsLocationFragment.isStickyLocation))
        ) {
            // No confirmation needed, pass the result on directly
            SlitteActivity.getInstance()?.sendQRScannerResult(result, code)
            if (scannerMode == ScannerMode.PERMANENT) {
                vibrate()
            }
        } else {
            // Permanent scan while a dialog or location is shown: wait for the user to confirm
            qrCodeCallback = Callback<Boolean> { response ->
                if (response) {
                    isPermanentClicked = true
                    Log.i("HandleQR", "Permanent click", LogData().add("code", code))
                    val instance = SlitteActivity.getInstance()
                    instance?.sendQRScannerResult(result, code)
                }
            }

            animateResizeDragView(true)
            vibrate()
        }
    }

    fun checkCameraPermission(): Boolean {
        val granted =
            ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        // Caching the result lets setHasPermission skip redundant view updates.
        hasCameraPermission = granted
        return granted
    }

    private fun setHasPermission(hasPermission: Boolean, force: Boolean = false) {
        // hasCameraPermission starts as null, so the first call always applies; later calls are
        // skipped unless the value changes or force is set.
        if (hasPermission == hasCameraPermission && !force) {
            return
        }
        hasCameraPermission = hasPermission
        showErrorNoPermission(hasPermission)
        showCameraOverlay(hasPermission)
    }

    private fun showCameraOverlay(show: Boolean) {
        val visibility = if (show) View.VISIBLE else View.GONE
        isShowingCameraOverlay = show
        getRlCameraOverlay().visibility = visibility
    }

    fun setSlidingColor(slidingColor: Int, greyColor: Int, mode: ColorManager.MODE, callback: Callback<Void>?) {
        // The animation starts from the previous color; on the first call that is 0, which is
        // transparent.
        val beforeColor = this.slidingColor
        this.slidingColor = slidingColor
        this.slidingGreyColor = greyColor

        val animator =
            ValueAnimator.ofObject(ArgbEvaluator(), beforeColor, this.slidingColor)
        animator.duration =
            mActivity.resources.getInteger(R.integer.navigation_animation_duration).toLong()
        animator.addUpdateListener { animation ->
            if (llErrorNoPermission != null) {
                llErrorNoPermission!!.setLLBackgroundColor(animation.animatedValue as Int)
            }

            getMainLayoutBackground().setBackgroundColor(animation.animatedValue as Int)

            if (SlitteActivity.getInstance() != null && SlitteActivity.getInstance()!!.getFakeHandle() != null) {
                SlitteActivity.getInstance()!!.getFakeHandle()!!
                    .setBackgroundColor(animation.animatedValue as Int)
            }

            getFadingView().setBackgroundColor(animation.animatedValue as Int)
            getVRounded().setColorFilter(
                animation.animatedValue as Int,
                PorterDuff.Mode.MULTIPLY
            )
        }

        // The callback runs before the animation starts, and both run on the UI thread because the
        // update listener changes views.
        mActivity.runOnUiThread {
            callback?.callback(null)
            animator.start()

            val newColor = getBottomNavBorderColor()
            getVRoundedBorder().setColorFilter(newColor, PorterDuff.Mode.MULTIPLY)
            SlitteActivity.getInstance()?.getFakeHandleContainer()?.setBackgroundColor(newColor)
        }
    }

    private fun handleDetections(barcode: String) {
        try {
            // Cancelling the pending clear restarts the two-second duplicate window from this
            // detection.
            if (lastDetectedValueHandler.hasCallbacks(clearLastDetectionRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable)
            }
            val chaynsLocationFragment = mActivity.let {
                val instance = SlitteActivity.getInstance()
                instance?.getNavigationManager()?.chaynsLocationFragment
            }
            // The waiting reset is cancelled only while a non-sticky location fragment is shown.
            if (lastDetectedValueHandler.hasCallbacks(clearWaitingRunnable) && (chaynsLocationFragment != null && chaynsLocationFragment.isShown() && !chaynsLocationFragment.isStickyLocation)) {
                lastDetectedValueHandler.removeCallbacks(
                    clearWaitingRunnable
                )
            }
            // Equal codes are compared ignoring case; a repeat within 2 s is dropped and extends
            // the window by another 2 s.
            if (barcode.equals(mLastDetectedBarcodeValue, ignoreCase = true)) {
                // Already processed this code
                lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 2000)
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000)
                return
            } else if (WebDialogWrapper.getInstance()!!
                    .isWebDialogShown() || NativeDialog.isDialogOpen
            ) {
                // Codes seen while a dialog is open are not remembered, so the same code can be
                // scanned again once it closes.
                return
            } else if (isWaitingExecution) {
                // While waiting for execution, new codes are dropped and the waiting state is
                // reset 2 s later.
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000)
                return
            } else if (scannerMode == ScannerMode.PERMANENT
                && mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED
            ) {
                // In permanent mode with the panel collapsed, only barcodes containing this marker
                // get through.
                if (!barcode.contains("codes.example")) {
                    if (mParentView.getPanelState() == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        return
                    }
                }
            }
            // Stored before setScanResult so that a repeated detection of this code counts as a
            // duplicate.
            mLastDetectedBarcodeValue = barcode
            setScanResult(barcode)
            // In permanent mode the vibration happens in handleScanResult instead.
            if (scannerMode != ScannerMode.PERMANENT) {
                vibrate()
            }
            Log.d(
                TAG,
                "Barcode detected",
                LogData().add("barcode", barcode).add("lastBarcode", mLastDetectedBarcodeValue)
            )
        } catch (e: Exception) {
            // Any failure here is logged and the detection is dropped.
            Log.d(TAG, e, "Failed to handle result")
        }
    }

    fun setPermissionsAsked(permissionAsked: Boolean) {
        this.cameraPermissionAsked = permissionAsked
    }

    fun setLastDetectedBarcodeValue(mLastDetectedBarcodeValue: String?) {
        this.mLastDetectedBarcodeValue = mLastDetectedBarcodeValue
    }

    companion object {
        private val TAG = QRScannerSlidingDialog::class.java.name
        var SCAN_MODE = "SPIN_MODE"
        private const val PREF_BLE_SCAN_UNIQUE_DEVICE_ID = "PREF_BLE_SCAN_UNIQUE_DEVICE_ID"
        @JvmField
        val codeTypeDefault = QRScanCall.CodeType.QR
    }
}
