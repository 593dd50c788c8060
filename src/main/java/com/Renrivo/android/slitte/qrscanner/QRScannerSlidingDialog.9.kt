package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.app.Activity
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import androidx.camera.core.CameraControl
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogstashData
import okhttp3.OkHttpClient
import okhttp3.Request

class QRScannerSlidingDialog(
    private val mActivity: Activity,
    private val mParentView: SlidingUpPanelLayout
) {
    private var cameraPermissionAsked = false

    /**
     * Null until the first startCamera check; afterwards set only through setHasPermission.
     */
    private var hasCameraPermission: Boolean? = null

    private var cameraControl: CameraControl? = null

    private var qrIconSmallStartY = 0f

    @Suppress("PropertyName")
    private val mChaynsCodeClient = OkHttpClient()
    private var mLastDetectedBarcodeValue: String? = null
    private var hiddenCamera = false
    private var withQrButtonAnimation = false

    /**
     * Setting true also enables scanning, disables and dims the handle (alpha 100 of 255) and adds
     * a lifecycle observer, so every start adds another observer; each one removes itself on
     * destroy.
     */
    var isCameraStarted = false
        set(isCameraStarted) {
            field = isCameraStarted
            canScanQrCode = isCameraStarted
            if (isCameraStarted) {
                cvHandle.isEnabled = false
                cvHandle.background.alpha = 100
                registerLifeCycle()
            }
        }

    private var mIsFlashActive: Boolean = false
    private var currentZoom: Float = 0F
    private var minZoomRatio: Float = 0F
    private var maxZoomRatio: Float = 0F
    private var userQrImageLoaded = false

    private var scannerMode: ScannerMode = ScannerMode.NORMAL

    @JvmOverloads
    fun startCamera(
        hiddenCamera: Boolean,
        withQrButtonAnimation: Boolean,
        codeType: QRScanCall.CodeType? = null,
        codeFormats: IntArray? = null
    ) {
        this.hiddenCamera = hiddenCamera
        this.withQrButtonAnimation = withQrButtonAnimation

        setHasPermission(checkCameraPermission())

        // A hidden camera stops by itself after 4 s, or 5 s with the button animation. The timer
        // does nothing if the camera was stopped meanwhile (hiddenCamera reset) or the mode is
        // PERMANENT.
        if (this.hiddenCamera && hasCameraPermission == true) {
            if (mParentView.panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
                mActivity.runOnUiThread {
                    this@QRScannerSlidingDialog.showCameraOverlay(false)
                }
            }
            colorRoundedQR(true)
            val delay = if (!withQrButtonAnimation) {
                4000L
            } else {
                5000L
            }
            Handler(Looper.getMainLooper()).postDelayed(
                {
                    if (this@QRScannerSlidingDialog.hiddenCamera &&
                        this@QRScannerSlidingDialog.scannerMode != ScannerMode.PERMANENT
                    ) {
                        this@QRScannerSlidingDialog.stopCamera()
                    }
                },
                delay
            )
        } else if (withQrButtonAnimation) {
            colorRoundedQR(true)
        }

        // A repeated call while running still posts the stop timer above, but never restarts the
        // camera source.
        if (isCameraStarted) {
            return
        }

        updateCurrentLocation()

        if (hasCameraPermission == true) {
            startCameraSource(codeType, codeFormats)
            // Reset to empty so the first code read in this session never matches a value from an
            // earlier one.
            mLastDetectedBarcodeValue = ""

            if (mActivity is SlitteActivity &&
                mParentView.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED
            ) {
                mActivity.setShowSlidingQRScanner(true)
            }

            isCameraStarted = true
        } else {
            // Hidden start without a granted cached flag re-reads the system permission. If
            // granted, the recursive call takes the start branch and the flag is then true, so the
            // prompt below is skipped. If not granted, the user is not prompted.
            if (hiddenCamera) {
                if (ContextCompat.checkSelfPermission(
                        mActivity,
                        Manifest.permission.CAMERA
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    setHasPermission(true)
                    startCamera(hiddenCamera, withQrButtonAnimation, codeType, codeFormats)
                } else {
                    return
                }
            }

            if (hasCameraPermission == false) {
                PermissionManager.checkCustomPermission(
                    mActivity,
                    PermissionManager.PERMISSIONS.CAMERA_SCANNER,
                    object : IValueCallback<PermissionManager.PermissionStatus> {
                        override fun callback(status: PermissionManager.PermissionStatus) {
                            // ASKED means the permission dialog is still open; the final status
                            // arrives through a later call of this callback.
                            if (status == PermissionManager.PermissionStatus.ASKED) {
                                return
                            }
                            cameraPermissionAsked = true
                            if (status == PermissionManager.PermissionStatus.GRANTED) {
                                setHasPermission(true)
                                mParentView.panelState =
                                    SlidingUpPanelLayout.PanelState.EXPANDED
                                startCameraSource(codeType, codeFormats)
                                mLastDetectedBarcodeValue = ""

                                if (mActivity is SlitteActivity &&
                                    this@QRScannerSlidingDialog.scannerMode != ScannerMode.PERMANENT
                                ) {
                                    mActivity.setShowSlidingQRScanner(true)
                                }

                                isCameraStarted = true
                            } else {
                                setHasPermission(false)

                                setMainAlpha(0f)

                                // On denial, this same callback is registered again after 400 ms
                                // so a grant given later still starts the camera.
                                val callback = this
                                Handler(Looper.getMainLooper()).postDelayed(
                                    {
                                        PermissionManager.putCustomCallback(
                                            PermissionManager.PERMISSIONS.CAMERA_SCANNER,
                                            callback
                                        )
                                    },
                                    400
                                )
                            }
                        }
                    })
            }
        }
    }

    private fun colorRoundedQR(defaultColor: Boolean) {
        mActivity.runOnUiThread {
            var color = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_light_mode)
            if (!defaultColor) {
                color = ContextCompat.getColor(mActivity, R.color.badge_red)
            }
            val drawable = ContextCompat.getDrawable(mActivity, R.drawable.search_medium)!!
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            // The default color is not applied to the handle while the camera runs or permission
            // is not granted; the red color always is.
            if (defaultColor) {
                if (isCameraStarted || hasCameraPermission != true) {
                    return@runOnUiThread
                }
            }

            cvHandle.setCardBackgroundColor(color)
        }
    }

    /**
     * All work runs on the UI thread and does nothing unless permission is granted and the camera
     * is running. Only a failure to post is caught and printed.
     */
    @JvmOverloads
    fun stopCamera(clearCallbacks: Boolean = true) {
        try {
            mActivity.runOnUiThread {
                colorRoundedQR(true)
                if (!checkCameraPermission()) {
                    return@runOnUiThread
                }
                if (!isCameraStarted) {
                    return@runOnUiThread
                }

                stopCameraSource()

                if (mActivity is SlitteActivity) {
                    mActivity.setShowSlidingQRScanner(false)
                    if (clearCallbacks) {
                        mActivity.clearQRScannerCallback()
                    }
                }

                isCameraStarted = false
                hiddenCamera = false
                mIsFlashActive = false

                withQrButtonAnimation = false

                // Restores the toggle to the saved scan mode, position 0 when none is saved.
                val savedSpinnerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0)
                toggleSwitch.setCheckedPosition(savedSpinnerMode)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Animates the camera zoom to ratio over 500 ms. The start value is 1.5 when ratio is 10, else
     * 10, and both ends are clamped to the camera's range. Example with range 1..8: ratio 10
     * animates 1.5 to 8, ratio 2 animates 8 to 2.
     */
    private fun setZoomRatio(ratio: Float) {
        var currentZoom = 10f
        if (ratio == 10f) {
            currentZoom = 1.5f
        }

        if (currentZoom < minZoomRatio) {
            currentZoom = minZoomRatio
        } else if (currentZoom > maxZoomRatio) {
            currentZoom = maxZoomRatio
        }

        var newCurrentZoom = ratio

        if (newCurrentZoom < minZoomRatio) {
            newCurrentZoom = minZoomRatio
        } else if (newCurrentZoom > maxZoomRatio) {
            newCurrentZoom = maxZoomRatio
        }

        this.currentZoom = newCurrentZoom

        val valueAnimator = ValueAnimator.ofFloat(currentZoom, newCurrentZoom)
        valueAnimator.duration = 500

        val animatorUpdateListener: AnimatorUpdateListener = object : AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                // Frames arriving after the camera stopped are dropped.
                if (isCameraStarted) {
                    val value = animation.animatedValue as Float
                    cameraControl?.setZoomRatio(value)
                }
            }
        }

        valueAnimator.addUpdateListener(animatorUpdateListener)
        valueAnimator.start()
    }

    private fun checkCode(code: String, cb: HttpCallback) {
        // Cancels every earlier lookup so only the latest code is in flight; cancelled calls end
        // in their callback's failure path.
        mChaynsCodeClient.dispatcher().cancelAll()
        val url =
            mActivity.resources.getString(R.string.chayns_codes_url_release) + code
        val request = Request.Builder()
            .url(url)
            .header("User-Agent", SlitteApp.getUserAgent())
            .header(
                "Authorization",
                "Bearer " + LoginManager.getInstance().currentToken
            )
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()
        mChaynsCodeClient.newCall(request).enqueue(CheckCodeCallback(cb))
    }

    private fun getCustomBottomNavBarColor(): Int {
        var color = R.color.custom_bootom_nav_bar_inactive_light_mode
        if (isDarkMode) {
            color = R.color.custom_bootom_nav_bar_inactive_dark_mode
        }
        return ContextCompat.getColor(mActivity, color)
    }

    private fun getBottomNavBorderColor(): Int {
        var color = R.color.custom_bootom_nav_bar_border_light_mode
        if (isDarkMode) {
            color = R.color.custom_bootom_nav_bar_border_dark_mode
        }
        return ContextCompat.getColor(mActivity, color)
    }

    private val textColor: Int
        get() = if (isDarkMode) {
            Color.WHITE
        } else {
            Color.BLACK
        }

    private fun registerLifeCycle() {
        // Only an AppCompatActivity exposes a lifecycle here; other activities get no resume
        // handling.
        if (mActivity !is AppCompatActivity) {
            return
        }
        val dialog = this
        val observer: LifecycleObserver = object : LifecycleObserver {
            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            fun onResume() {
                dialog.onResume()
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
            fun onDestroy() {
                (mActivity as AppCompatActivity).getLifecycle().removeObserver(this)
            }
        }

        mActivity.getLifecycle().addObserver(observer)
    }

    fun downloadUserQrImage() {
        if (SlitteApp.isChaynsApp() && LoginManager.getInstance().isLoggedIn) {
            try {
                // With an expired token no request is sent and userQrImageLoaded keeps its value.
                if (LoginManager.getInstance().isWebTokenExpired) {
                    return
                }

                val builder = ImageLoader.Builder(mActivity)
                val registryBuilder = ComponentRegistry.Builder()
                registryBuilder.add(SvgDecoder(mActivity))
                val loader = builder.componentRegistry(registryBuilder.build()).build()

                val client = OkHttpClient()
                val request: Request = Request.Builder()
                    .url("https://webapi.vendor.example/ChaynsCodeAdministration/v1.0/ChaynsCode/Person")
                    .header(
                            "Authorization",
                            "Bearer " + LoginManager.getInstance().currentToken
                    )
                    .build()

                val data = LogstashData()
                // Throws when no person id is set; the catch below resets userQrImageLoaded and
                // logs.
                data.personId = LoginManager.getInstance().currentPersonId!!
                client.newCall(request).enqueue(
                        DownloadUserQrImageCallback(
                                data,
                                this@QRScannerSlidingDialog,
                                loader
                        )
                )
            } catch (e: Exception) {
                userQrImageLoaded = false
                Log.e(TAG, e, "Requests to download user QR image have failed")
            }
        }
    }

    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

    /**
     * Numbering has gaps (13, 14, 17 to 99), so map by value, never by ordinal.
     */
    enum class ChaynsCodeType(val value: Int) {
        BLANK(0),
        SITE(1),
        TAPP(2),
        URL(3),
        REQUEST(4),
        PERSON(5),
        SHOP(6),
        FIXEDTRANSACTION(7),
        SHOPORTRANSACTION(8),
        SENDMONEYTOLOCATION(9),
        REMOTELOCK(10),
        DIALOGIFRAME(11),
        DIALOGIFRAMEWITHTAPPFALLBACK(12),
        UNITYMODEL(15),
        OPEN_DOCUMENT_SCANNER(16),
        BLANKORDER(100),
        SALESPLATFORMBLANKARTICLE(101)
    }

    companion object {
        @JvmField
        val TAG: String = QRScannerSlidingDialog::class.java.name

        /**
         * Preference key holding the saved toggle position.
         */
        var SCAN_MODE = "SCAN_MODE"
    }
}
