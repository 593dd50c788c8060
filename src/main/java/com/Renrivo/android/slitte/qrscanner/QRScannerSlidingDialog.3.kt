package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.os.Build
import android.os.Bundle
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.utils.Preferences
import com.renrivo.javaLogger.Log

/**
 * Drives the QR scanner sliding panel: sizes the camera preview and blends the header views as the
 * panel slides.
 */
class QRScannerSlidingDialog {

    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

    internal val mActivity: Activity
    internal val mParentView: SlidingUpPanelLayout
    private var llErrorNoPermission: QrScannerErrorNoPermission? = null
    private val mMainView: View
    private var userQrIconParams: RelativeLayout.LayoutParams? = null

    private var vRoundedStartY = 0f
    private var vRoundedBorderStartY = 0f
    private var qrIconSmallStartY = 0f

    private var screenWidth = 0

    private var hasCameraPermission: Boolean? = null
    private var isCameraStarted = false
    private var isSplitScreen = false
    private lateinit var displayHelper: DisplayHelper
    private var pixelDensity = 0f


    private val vTouchDrag: View?
    private var cameraPermissionAsked = false

    private var previewLayoutParams: FrameLayout.LayoutParams? = null
    private var vQrIconParams: RelativeLayout.LayoutParams? = null
    private var qrIconStartHeight = 0
    private var qrIconStartWidth = 0
    private var qrIconEndHeight = 0
    private var qrIconEndWidth = 0
    private var qrIconStartTopMargin = 0f
    private var qrIconEndTopMargin = 0f
    private var userQrIconEndWidth = 0
    private var userQrIconEndHeight = 0
    private var userQrIconStartHeight = 0
    private var userQrIconStartTopMargin = 0f
    private var userQrIconEndTopMargin = 0f


    private var scannerMode: ScannerMode? = null

    private var landscape = false
    private var currentScape = false
    private var orientationChanged = false


    /**
     * alpha is the slide progress, 0 at the start layout and 1 at the end layout; sizes and
     * margins are interpolated linearly between them.
     */
    private fun setMainAlpha(backgroundColor: Int, alpha: Float) {
        qrIcon?.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        cvHandle.setCardBackgroundColor(backgroundColor)

        setFlCameraPreviewOpacity(alpha)

        if (SlitteApp.isChaynsApp) {
            cvHandle.alpha = alpha
        } else {
            cvHandle.alpha = 1f
        }

        if (vQrIconParams != null) {
            // Example: at density 3 the start width is 210px; with an end width of 624px, alpha
            // 0.5 gives 417px.
            vQrIconParams?.width = (qrIconStartWidth + ((qrIconEndWidth - qrIconStartWidth) * alpha)).toInt()
            vQrIconParams?.height = (qrIconStartHeight + ((qrIconEndHeight - qrIconStartHeight) * alpha)).toInt()
            vQrIconParams?.topMargin = (qrIconStartTopMargin + ((qrIconEndTopMargin - qrIconStartTopMargin) * alpha)).toInt()
        }

        if (userQrIconParams != null) {
            userQrIconParams?.height = (userQrIconStartHeight + ((userQrIconEndHeight - userQrIconStartHeight) * alpha)).toInt()
            userQrIconParams?.topMargin =
                (userQrIconStartTopMargin + ((userQrIconEndTopMargin - userQrIconStartTopMargin) * alpha)).toInt()
            ivUserQr.requestLayout()
        }

        ivUserQr.alpha = alpha
        ivUserQr.requestLayout()

        if (userQrImageLoaded) {
            // Fully hidden from alpha 0.5 onward; values below zero are not clamped here.
            qrIcon.alpha = 1 - (alpha * 2)
            qrIcon.requestLayout()
        } else {
            // Without camera permission after asking, past alpha 0.2 the icon fades with 2 - 4 *
            // alpha: 1.2 at 0.2 and 0 at 0.5. Otherwise 1 - 0.4 * alpha leaves it at 0.6 when
            // alpha is 1.
            val maxAlpha = if (cameraPermissionAsked && hasCameraPermission != true && alpha >= .2f)
                2f else 1f

            val alphaFactor =
                if (cameraPermissionAsked && hasCameraPermission != true && alpha >= .2f)
                    4f
                else .4f

            qrIcon.alpha = maxAlpha - (alphaFactor * alpha)
            qrIcon.requestLayout()
        }

        // Gone by alpha 0.05, while it moves down 1000px over the full slide.
        vRounded.alpha = 1f - 20f * alpha
        vRounded.y = vRoundedStartY + 1000 * alpha

        // Clamped to 0..1, unlike the neighbouring alpha values.
        vRoundedBorder.alpha = (1f - 20f * alpha).coerceAtLeast(0f).coerceAtMost(1f)
        vRoundedBorder.y = vRoundedBorderStartY + (1000 * alpha)

        tvScanner.alpha = 1f - 20f * alpha

        // Invisible from alpha 1/3 and scaled to 21 times its size at alpha 1.
        qrIconSmall.alpha = 1f - 3f * alpha
        qrIconSmall.scaleX = 1f + 20f * alpha
        qrIconSmall.scaleY = 1f + 20f * alpha

        qrIconSmall.y = qrIconSmallStartY + 1000 * alpha

        val fakeHandleContainer = SlitteActivity.getInstance()?.fakeHandleContainer
        if (fakeHandleContainer != null) {
            // The pivot sits at the handle's height, so the container collapses toward that edge
            // and is flat at alpha 1.
            fakeHandleContainer.pivotY = (SlitteActivity.getInstance()?.fakeHandle?.measuredHeight
                ?: 0).toFloat()
            fakeHandleContainer.scaleY = 1f - alpha
        }

        llErrorNoPermission?.setTextViewColor(textColor)
    }

    /**
     * A null bundle changes nothing and skips the location update.
     */
    fun setSettings(settings: Bundle?) {
        if (settings != null) {
            if (settings.getBoolean("NO_PERMISSIONS")) {
                setHasPermission(false)
            }
            updateCurrentLocation()
        }
    }

    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null

    /**
     * Without fine location permission no location is read and the stored values stay as they
     * were.
     */
    private fun updateCurrentLocation() {
        if (ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.ACCESS_FINE_LOCATION
            )
            != PackageManager.PERMISSION_GRANTED
        ) {
            return
        }
        GPSManager.getLastLocation { location ->
            geoLocation = RequestGeoLocationCall.GeoLocation(
                location.latitude,
                location.longitude,
                location.speed
            )
            Preferences.setPreference(
                SlitteApp.getAppContext(),
                "PREF_LOCATION_LONG",
                location.longitude.toString() + ""
            )
            Preferences.setPreference(
                SlitteApp.getAppContext(),
                "PREF_LOCATION_LAT",
                location.latitude.toString() + ""
            )
        }
    }

    /**
     * Only acts when permission is known to be granted; with null or false the overlay visibility
     * is left unchanged.
     */
    fun showHideOverlay(show: Boolean) {
        if (hasCameraPermission == true) {
            rlCameraOverlay?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    fun configureDialogStyle() {
        rlCameraOverlay.pivotX = rlCameraOverlay.measuredWidth.toFloat()
        rlCameraOverlay.pivotY = rlCameraOverlay.measuredHeight.toFloat()

        llHandle?.setOnClickListener { view -> llHandle_OnClick(view) }
        llHandle?.setOnTouchListener { view, motionEvent -> llHandle_OnTouch(view, motionEvent) }
        vTouchDrag?.z = 100f
        mParentView.setDragView(vTouchDrag)

        setToggleSwitch()

        rlScannerContent?.setOnClickListener { view -> mainLayoutQR_OnClick(view) }

        // Rotations of 90 or 270 count as landscape, as does the activity reporting landscape.
        landscape = displayHelper.rotation != Surface.ROTATION_0 && displayHelper.rotation != Surface.ROTATION_180
        if (!landscape) {
            landscape = SlitteActivity.getInstance()?.isLandscape == true
        }

        // Compared with the previous call. The first call in landscape also counts as a change,
        // because currentScape starts false.
        if (currentScape != landscape) {
            orientationChanged = true
            currentScape = landscape
        } else {
            orientationChanged = false
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isSplitScreen = mActivity.isInMultiWindowMode
        }

        val size = displayHelper.size
        // Uses the long display side in landscape and the short side in portrait.
        var width: Int = if (landscape || size.x > size.y) Math.max(
            size.x,
            size.y
        ) else Math.min(size.x, size.y)

        // Start positions are read only after layout, and only while the panel is not expanded and
        // the orientation is unchanged. This keeps them the collapsed positions that setMainAlpha
        // offsets from.
        if (!orientationChanged && mParentView.panelState != SlidingUpPanelLayout.PanelState.EXPANDED) {
            vRoundedBorder?.post {
                vRoundedBorderStartY = vRoundedBorder?.y ?: 0f
                Log.d("MA-TEST", "vRoundedBorderStartY: $vRoundedBorderStartY")
            }

            vRounded?.post {
                vRoundedStartY = vRounded?.y ?: 0f
            }
        }

        if (!SlitteApp.isChaynsApp) {
            if (vRoundedBorder?.visibility != View.GONE) {
                vRoundedBorder?.visibility = View.GONE
            }

            if (vRounded?.visibility != View.GONE) {
                vRounded?.visibility = View.GONE
            }
        }

        val qrWidthFlexPx = mActivity.resources.getDimension(R.dimen.qrscanner_width_tablet).toInt()


        // Example with a flex width of 600px: a width of 2400 gives a third of 800, so 600 is
        // used; 1500 gives 500. In portrait this is min(width, 600), and split screen keeps the
        // full width.
        width = if (((SlitteApp.isTablet || landscape || (size.x > size.y)) && !isSplitScreen)) {
            val thirdWidth = width / 3f
            if (thirdWidth > qrWidthFlexPx || width < qrWidthFlexPx) qrWidthFlexPx.toFloat() else thirdWidth
        } else {
            if (width > qrWidthFlexPx && !isSplitScreen) qrWidthFlexPx.toFloat() else width.toFloat()
        }.toInt()

        // Square preview, except in split screen where it takes the full display height.
        val height = if (isSplitScreen) size.y else width

        screenWidth = width


        rlCameraOverlay.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                // Removed on the first pass so it runs only once.
                rlCameraOverlay.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rlCameraOverlay.requestLayout()
            }
        })

        previewLayoutParams = FrameLayout.LayoutParams(width, height)

        vQrIconParams = qrIcon.layoutParams as RelativeLayout.LayoutParams
        userQrIconParams = ivUserQr.layoutParams as RelativeLayout.LayoutParams

        qrIconStartWidth = (70 * pixelDensity).toInt()
        qrIconStartHeight = (70 * pixelDensity).toInt()
        userQrIconStartHeight = (30 * pixelDensity).toInt()
        qrIconStartTopMargin = -22 * pixelDensity
        userQrIconStartTopMargin = -15f * pixelDensity
        // Replaced by the posted block below once the main view has a height.
        qrIconEndTopMargin = ((screenWidth - (80 * pixelDensity).toInt()) / 2f) - (qrIconEndHeight / 2f)

        // Example: a main height of 1000 gives a user QR of 480px with a top margin of 144, and a
        // QR icon of 624px with a top margin of 96.
        mMainView.post {
            if (userQrIconParams != null) {

                userQrIconParams!!.width = (mMainView.height * 0.48f).toInt()
                userQrIconParams!!.height = (mMainView.height * 0.48f).toInt()

                userQrIconEndTopMargin = (userQrIconParams!!.height * 0.30f).toFloat()
                qrIconEndTopMargin = (userQrIconParams!!.height * 0.20f).toFloat()

                userQrIconEndWidth = userQrIconParams!!.width
                userQrIconEndHeight = userQrIconParams!!.height
                qrIconEndWidth = (userQrIconParams!!.width * 1.3f).toInt()
                qrIconEndHeight = (userQrIconParams!!.height * 1.3f).toInt()
            }

            (rlControls.layoutParams as RelativeLayout.LayoutParams).bottomMargin =
                (mMainView.height * 0.05f).toInt()
        }


        if (!SlitteApp.isChaynsApp) {
            qrIcon.visibility = View.INVISIBLE
        }
        qrIcon.requestLayout()


        // The camera is restarted after a rotation only in PERMANENT mode; otherwise it stays
        // stopped.
        if (orientationChanged) {
            if (isCameraStarted) {
                stopCamera()
            }
            if (scannerMode == ScannerMode.PERMANENT) {
                startCamera(true, false)
            }
        }

    }

}
