package com.Renrivo.android.slitte.qrscanner

import android.Manifest.permission.CAMERA
import android.animation.ArgbEvaluator
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Color
import android.os.Handler
import android.os.Vibrator
import android.util.Size
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import java.util.concurrent.Executors

class QRScannerSlidingDialog(internal val mActivity: Activity, internal val mParentView: SlidingUpPanelLayout) {

//region Enums

    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

//endregion

//region Properties

    var userQrImageLoaded = false

    /**
     * Dark when either the location colour mode or the app setting is dark.
     */
    private val isDarkMode: Boolean
        get() = (SlitteActivity.getInstance()?.locationColorMode == ColorManager.MODE.DARK) || SlitteApp.isDarkModeOn(mActivity)

    private val hideToggleHintHandler by lazy { Handler() }
    private var wasActivityResumed = false
    var isWaitingExecution = false
    var scannerMode: ScannerMode? = null
        private set

    private var previewView: PreviewView? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null
    private var cameraProvider: ProcessCameraProvider? = null

    private var cameraControl: CameraControl? = null
    private var cameraX: Camera? = null
    private var maxZoomRatio = 0f
    private var minZoomRatio = 0f

    private var hasCameraPermission: Boolean? = null
    private var lastCodeFormats: IntArray? = null

    private lateinit var lastCodeType: QRScanCall.CodeType
    var orientationChanged = false

    private val rlRoot by lazy { mMainLayout.findViewById<RelativeLayout>(R.id.rl_root) }

    private val tvScanner by lazy { rlRoot.findViewById<TextView>(R.id.tv_scanner) }

    private val llHandle by lazy { rlScannerContent.findViewById<RelativeLayout>(R.id.ll_handle) }
    private val vRoundedBorder by lazy { rlScannerContent.findViewById<ImageView>(R.id.v_rounded_border) }
    private val vRounded by lazy { rlScannerContent.findViewById<ImageView>(R.id.v_rounded) }
    private val qrIconSmall by lazy { tvScanner.findViewById<ImageView>(R.id.qrIconSmall) }

    internal val qrIcon by lazy { rlControls.findViewById<RelativeLayout>(R.id.qrIcon) }

    private val cvHandle by lazy { rlScannerContent.findViewById<CardView>(R.id.cv_handle) }
    private val mMainLayout by lazy { mParentView.findViewById<LinearLayout>(R.id.main_layout) }
    private val mainLayoutBackground by lazy { mParentView.findViewById<View>(R.id.fl_main_layout_background) }
    private val rlScannerContent by lazy { mParentView.findViewById<RelativeLayout>(R.id.rl_scanner_content) }

    /**
     * The controls become visible on first access.
     */
    private val rlControls by lazy { rlScannerContent.findViewById<LinearLayout>(R.id.rl_controls).apply { visibility = View.VISIBLE } }
    private val rlQrUser by lazy { rlControls.findViewById<RelativeLayout>(R.id.rl_qr_user) }

    internal val ivUserQr by lazy { rlQrUser.findViewById<ImageView>(R.id.iv_qr_user) }

    private val rlCameraOverlay by lazy { rlScannerContent.findViewById<RelativeLayout>(R.id.rl_camera_overlay) }

    private val fadingView by lazy { rlScannerContent.findViewById<FrameLayout>(R.id.fadingView) }
    private val tvToggleHint by lazy { rlScannerContent.findViewById<TextView>(R.id.tv_toggle_hint) }

    private val flCameraPreview by lazy { rlCameraOverlay.findViewById<FrameLayout>(R.id.fl_camera_preview) }
    private val flFadeView by lazy { rlCameraOverlay.findViewById<FrameLayout>(R.id.fl_fade_view) }

    private val toggleSwitch by lazy { rlCameraOverlay.findViewById<ToggleSwitch>(R.id.toggle_switch) }

    /**
     * Whether the camera is started.
     */
    var isCameraStarted = false

    private val vibrator by lazy { mActivity.baseContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator }
    private val imm by lazy { mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager }

    companion object {
        val TAG: String = QRScannerSlidingDialog::class.java.name
    }

//endregion

//region Controller

    fun setBackgroundIcon(codeType: QRScanCall.CodeType, codeFormats: IntArray?) {
        // These are stored for later use, and lastCodeType must be set here before it is ever
        // read, because it is lateinit.
        lastCodeType = codeType
        lastCodeFormats = codeFormats

        if (codeType == QRScanCall.CodeType.BARCODE) {
            qrIcon.setBackgroundResource(R.drawable.barcode_logo)
        } else if (!userQrImageLoaded) {
            qrIcon.apply {
                if (SlitteApp.isChaynsApp()) {
                    alpha = 1f
                }
            }.setBackgroundResource(R.drawable.qr_scanner_logo)
        }
    }

    /**
     * Does nothing while the panel is collapsed, and the pause flag then stays set, so the next
     * resume with the panel open still re-applies the permission state.
     */
    fun onResume() {
        if (mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            return
        }

        // A cached true skips the system permission check, so a permission revoked while paused is
        // not noticed here.
        val hasPermission = hasCameraPermission == true || (ContextCompat.checkSelfPermission(mActivity, CAMERA) == PERMISSION_GRANTED)
        // re-apply the permission state if the activity was resumed and camera permission is granted
        if (wasActivityResumed && hasPermission) {
            setHasPermission(hasPermission, true)
            wasActivityResumed = false
        }
    }

    fun onPause() {
        // This flag marks that a pause happened, so the next onResume knows to restart the camera
        // through setHasPermission.
        wasActivityResumed = true
        stopCameraSource()
    }

    /**
     * Creates and start the CameraX.
     */
    private fun startCameraSource(codeType: QRScanCall.CodeType, codeFormats: IntArray?) {
        Log.d(TAG, "Starting cameraX")
        val cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity)
        // The preview view is created and attached right away, while the provider arrives later on
        // the main executor, so the view can exist before any use case is bound.
        previewView = PreviewView(mActivity)
        flCameraPreview.addView(previewView)
        val dialog = this
        cameraProviderFuture.addListener({
            dialog.cameraProvider = cameraProviderFuture.get()

            // Set up the preview use case to display camera preview.
            val mPreview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView?.surfaceProvider)
            }

            dialog.qrCodeAnalyzer = QrCodeAnalyzer({ dialog.setZoomRatio(it) }, codeType, codeFormats)
            val cameraExecutor = Executors.newSingleThreadExecutor()
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still busy, so
            // analysis never queues up behind slow scans.
            val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply {
                        setAnalyzer(cameraExecutor, dialog.qrCodeAnalyzer!!)
                    }

            // Choose the camera by requiring a lens facing
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // A ClassCastException from the LifecycleOwner cast is caught here too, and the
            // failure is only logged.
            try {
                (dialog.mActivity as LifecycleOwner).let { owner ->
                    if (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        // Unbind use cases before rebinding
                        dialog.cameraProvider?.unbindAll()

                        // Bind use cases to camera
                        dialog.cameraX = dialog.cameraProvider?.bindToLifecycle(
                                owner, cameraSelector, mPreview, imageAnalysis)
                        dialog.cameraControl = dialog.cameraX?.cameraControl
                        // Both ratios fall back to 0 when no zoom state is available yet, so 0
                        // means unknown rather than a real limit.
                        dialog.minZoomRatio = dialog.cameraX?.cameraInfo?.zoomState?.value?.minZoomRatio ?: 0f
                        dialog.maxZoomRatio = dialog.cameraX?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 0f

                        // Every start begins at 1.5x zoom.
                        dialog.cameraControl?.setZoomRatio(1.5f)
                    }
                }
            } catch (exc: Exception) {
                Log.e(TAG, exc, "Binding failed! :(")
            }

        }, ContextCompat.getMainExecutor(mActivity))
    }

    fun detectCodeInImage(imageFile: InputImage) {
        qrCodeAnalyzer?.processImageFile(imageFile, mActivity)
    }

    fun setFlCameraPreviewOpacity(alpha: Float) {
        // The fade view covers the preview, so its alpha is inverted: preview opacity 0.25 gives a
        // fade alpha of 0.75.
        flFadeView.alpha = 1f - alpha
    }

    /**
     * Stops the CameraX.
     */
    private fun stopCameraSource() {
        Log.d(TAG, "Stopping camera preview")
        cameraProvider?.unbindAll()
        // The provider and preview view are dropped, so the next start builds a fresh preview and
        // rebinds from scratch.
        cameraProvider = null
        previewView = null
        flCameraPreview.removeAllViews()
    }

    /**
     * Returns [x, y] of the icon in screen coordinates.
     */
    fun getLocationOnScreenForQrIcon(): IntArray {
        val location = IntArray(2)
        qrIcon.getLocationOnScreen(location)
        return location
    }

    fun setMainAlpha(topOffset: Float) {
        // Offsets outside 0..1 are ignored, so the call has no effect at all.
        if (topOffset > 1 || topOffset < 0) return
        var alpha = topOffset / 1
        var color = getCustomBottomNavBarColor()
        if (topOffset <= 1) {
            // The colour blends from the bottom bar colour to white as the offset grows; at 0.5 it
            // is halfway between them.
            color = ArgbEvaluator().evaluate(alpha, getCustomBottomNavBarColor(), Color.WHITE) as Int
        } else {
            val newAlpha = (1 - topOffset) / 1
            val reverseAlpha = 1 - newAlpha
            if (reverseAlpha > 0) {
                color = ArgbEvaluator().evaluate(reverseAlpha, Color.WHITE, getCustomBottomNavBarColor()) as Int
                alpha = newAlpha
            }
        }
        // At offset 0 the alpha is forced to 0 and the icon's visibility is left as it is.
        if (!(topOffset <= 0)) {
            qrIcon.visibility = View.VISIBLE
        } else {
            alpha = 0f
        }
        val finalAlpha = alpha
        val finalColor = color
        // The result is applied on the UI thread whatever thread calls this.
        mActivity.runOnUiThread { setMainAlphaOnUiThread(this, finalColor, finalAlpha) }
    }
}
