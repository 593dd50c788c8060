package com.Renrivo.android.slitte.qrscanner

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.camera.core.Camera
import androidx.camera.core.CameraControl
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch
import java.util.LinkedHashMap
import okhttp3.OkHttpClient

class QRScannerSlidingDialog(val mActivity: Activity, private val mMainView: View, val mParentView: SlidingUpPanelLayout, private val vTouchDrag: View?) {

    private var cameraControl: CameraControl? = null
    private var cameraX: Camera? = null
    private var maxZoomRatio = 0f
    private var minZoomRatio = 0f

    private var isWaitingExecution = false

    private var isSplitScreen = false
    private var isShowingCameraOverlay = false

    private var isCameraStarted = false
    private var mIsFlashActive = false
    private var lastCodeFormats: IntArray? = null

    private var previewView: PreviewView? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null
    private var qrCodeCallback: Callback<Boolean>? = null
    private var screenWidth: Int = 0
    private val mChaynsCodeClient = OkHttpClient()
    private val mDataDirtClient = OkHttpClient()
    private val mLocationAccessTokenClient = OkHttpClient()
    private var infoLogStateQRinit = false
    private var qrIconSmallStartY = 0f
    private var qrIconEndTopMargin = 0f
    private var qrIconEndHeight = 0
    private var qrIconEndWidth = 0
    private var qrIconStartWidth = 0
    private var qrIconStartHeight = 0
    private var qrIconStartTopMargin = 0f
    private var vRoundedBorderStartY = 0f
    private var vRoundedStartY = 0f

    private var scannerMode = ScannerMode.NORMAL
    /**
     * Density comes from the system resources, not from the activity's configuration.
     */
    private var pixelDensity = Resources.getSystem().displayMetrics.density
    private var hasCameraPermission: Boolean? = null
    /**
     * Created on first use and bound to the main looper, so posted hint work runs on the UI
     * thread.
     */
    private val hideToggleHintHandler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Resolved on first access, so construction does not query the system service.
     */
    private val imm: InputMethodManager by lazy {
        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private val vibrator: Vibrator by lazy {
        mActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    private var isPermanentClicked = false
    private var permanentClickCode: String? = null
    private var wasActivityResumed = false

    /**
     * Each view is found in mMainView on first access, not at construction.
     */
    private val cvHandle: CardView by lazy { mMainView.findViewById(R.id.cvHandle) }
    private val vRounded: ImageView by lazy { mMainView.findViewById(R.id.vRounded) }
    private val rlRoot: RelativeLayout by lazy { mMainView.findViewById(R.id.rlRoot) }
    private val tvScanner: TextView by lazy { mMainView.findViewById(R.id.tvScanner) }
    private val qrIconSmall: ImageView by lazy { mMainView.findViewById(R.id.qr_icon) }
    private val qrIcon: RelativeLayout by lazy { mMainView.findViewById(R.id.vQrFrame) }
    private val llHandle: RelativeLayout by lazy { mMainView.findViewById(R.id.llHandle) }
    private val flFadeView: FrameLayout by lazy { mMainView.findViewById(R.id.flFadeView) }
    /**
     * Looks up the same id as flFadeView, so both properties resolve to the same view.
     */
    private val fadingView: FrameLayout by lazy {
        mMainView.findViewById(R.id.flFadeView)
    }
    private val tvToggleHint: TextView by lazy { mMainView.findViewById(R.id.tvToggleHint) }
    private val toggleSwitch: ToggleSwitch by lazy { mMainView.findViewById(R.id.sbControls) }
    private val mMainLayout: LinearLayout by lazy { mMainView.findViewById(R.id.mainLayoutQR) }
    private val vRoundedBorder: ImageView by lazy { mMainView.findViewById(R.id.vRoundedBorder) }
    private val flCameraPreview: FrameLayout by lazy { mMainView.findViewById(R.id.flCameraPreview) }
    private val mainLayoutBackground: View by lazy { mMainView.findViewById(R.id.mainLayoutBackground) }
    private val rlCameraOverlay: RelativeLayout by lazy { mMainView.findViewById(R.id.rlCameraOverlay) }
    private val rlScannerContent: RelativeLayout by lazy { mMainView.findViewById(R.id.rlScannerContent) }
    private val ivUserQr: ImageView by lazy { mMainView.findViewById(R.id.ivQrUser) }
    private val rlQrUser: RelativeLayout by lazy { mMainView.findViewById(R.id.vQrUser) }
    private val rlControls: LinearLayout by lazy { mMainView.findViewById(R.id.rlControls) }
    private lateinit var previewLayoutParams: FrameLayout.LayoutParams

    /**
     * Has no initializer; init assigns it before any use.
     */
    private var slidingColor: Int
    private var lastCodeType = codeTypeDefault

    private val colorGrey: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.account_grey) }
    private val colorBlue: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.chayns_app_main_color) }
    private val colorWhite: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.custom_bootom_nav_bar_active_dark_mode) }

    private var mLastDetectedBarcodeValue = ""
    /**
     * Posted on lastDetectedValueHandler to reset the last detected value after a delay.
     */
    private val clearLastDetectionRunnable = Runnable { mLastDetectedBarcodeValue = "" }
    /**
     * Releases the isWaitingExecution guard that blocks the auto-collapse branch of the scan
     * callback.
     */
    private val clearWaitingRunnable = Runnable { isWaitingExecution = false }
    private val lastDetectedValueHandler = Handler(Looper.getMainLooper())

    private var slidingGreyColor: Int
    /**
     * Iteration follows insertion order, which init sets as NORMAL, PERMANENT, FLASH, ZOOM, PHOTO.
     */
    private val switchDrawables = LinkedHashMap<ScannerMode, Drawable>()
    private var displayHelper: DisplayHelper
    /**
     * Assigned in init after the view lazies are declared, so the runnable can reach them when it
     * runs.
     */
    private val hideToggleHintRunnable: Runnable
    /**
     * Assigned in init before registerLifeCycle, so the callback already exists when that
     * registration runs.
     */
    val barcodeScannerCallback: Callback<String>

    private var landscape = false
    private var orientationChanged = false

    companion object {
        @JvmField
        val TAG: String = QRScannerSlidingDialog::class.java.name
        @JvmField
        val codeTypeDefault = QRScanCall.CodeType.QR
        private val MIN_ZOOM_RATIO = 1.5f
        private val MAX_ZOOM_RATIO = 10f
        private val NO_PERMISSIONS = "NO_PERMISSIONS"
        const val INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE"
        var SCAN_MODE = "SCAN_MODE"
        const val INTENT_EXTRA_FRONT_CAMERA = "INTENT_EXTRA_FRONT_CAMERA"
        const val INTENT_EXTRA_GEOLOCATION = "INTENT_EXTRA_GEOLOCATION"
        const val infoLogStateQR = "StateQR"
        const val infoLogHandleQR = "HandleQR"
        const val infoLogExecuteQR = "ExecuteQR"
        const val PHOTO_QR_REQUEST_CODE = 99
    }

    /**
     * The numeric values are 0 to 4 in declaration order.
     */
    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

    private var cameraPermissionAsked = false
    private var hiddenCamera = false
    private var mInitialMotionY: Float = 0f
    private var iconScaleAnim: ValueAnimator? = null
    private var withQrButtonAnimation = false
    private var cameraProvider: ProcessCameraProvider? = null
    private var llErrorNoPermission: QrScannerErrorNoPermission? = null
    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null

    private var vQrIconParams: RelativeLayout.LayoutParams? = null
    private var userQrIconParams: RelativeLayout.LayoutParams? = null
    private var userQrDrawable: Drawable? = null
    private var userQrImageLoaded = false
    private var userQrIconStartHeight = 0
    private var userQrIconStartTopMargin = 0f
    private var userQrIconEndHeight = 0
    private var userQrIconEndWidth = 0
    private var userQrIconEndTopMargin = 0f

    private var currentScape = false
    private var currentZoom: Float = 0f

    init {

        slidingColor = Color.WHITE
        slidingGreyColor = getCustomBottomNavBarColor()

        displayHelper = DisplayHelper(mActivity)

        // Without a SlitteActivity instance no drawables are built and switchDrawables stays
        // empty.
        val slitteActivity = SlitteActivity.getInstance()
        if (slitteActivity != null) {
            // Deferred until after layout; before that, top would still read 0.
            qrIconSmall.post {
                // Save top margin of small scanner icon
                qrIconSmallStartY = qrIconSmall.top.toFloat()
            }


            switchDrawables[ScannerMode.NORMAL] = BitmapDrawable(
                mActivity.resources, slitteActivity.iconAsBitmap(
                    "fa-eye-slash",
                    isSolid = false,
                    isBrands = false,
                    style = Iconify.FAIconStyle.REGULAR
                )
            )
            // The PERMANENT entry exists only in the chayns app, so a lookup for that mode can
            // return null elsewhere.
            if (SlitteApp.isChaynsApp()) {
                switchDrawables[ScannerMode.PERMANENT] = BitmapDrawable(
                    mActivity.resources, slitteActivity.iconAsBitmap(
                        "fa-eye",
                        isSolid = false,
                        isBrands = false,
                        style = Iconify.FAIconStyle.REGULAR
                    )
                )
            }
            switchDrawables[ScannerMode.FLASH] = BitmapDrawable(
                mActivity.resources, slitteActivity.iconAsBitmap(
                    "fa-lightbulb-on",
                    isSolid = false,
                    isBrands = false,
                    style = Iconify.FAIconStyle.REGULAR
                )
            )
            switchDrawables[ScannerMode.ZOOM] = BitmapDrawable(
                mActivity.resources, slitteActivity.iconAsBitmap(
                    "fa-search-plus",
                    isSolid = false,
                    isBrands = false,
                    style = Iconify.FAIconStyle.REGULAR
                )
            )
            switchDrawables[ScannerMode.PHOTO] = BitmapDrawable(
                mActivity.resources, slitteActivity.iconAsBitmap(
                    "fa-images",
                    isSolid = false,
                    isBrands = false,
                    style = Iconify.FAIconStyle.REGULAR
                )
            )
        }

        hideToggleHintRunnable = Runnable {
            // Loading bar needs to be invisible
            flCameraPreview.visibility = View.VISIBLE
            // The fade view is hidden while the preview is shown.
            fadingView.visibility = View.GONE

            // Fades the toggle hint in after the preview is made visible.
            PopupHelper.fade(mActivity, mMainView, tvToggleHint, R.anim.fade_in_default, null, 0, 8f)
        }

        // configure style of dialog layout
        configureDialogStyle()

        downloadUserQrImage()

        // Always clears the remembered last value first, then drops null or empty results, so an
        // empty callback still resets it.
        barcodeScannerCallback = Callback { barcode ->
            mLastDetectedBarcodeValue = ""
            if (barcode.isNullOrEmpty()) return@Callback

            // Permanent handling runs when permanent mode is on or a one-shot permanent click is
            // pending. The NO_PERMISSIONS marker is skipped, and so is a code equal to
            // permanentClickCode, so the code that set the click is not run a second time.
            if ((scannerMode == ScannerMode.PERMANENT || isPermanentClicked) && !(barcode == NO_PERMISSIONS || barcode.equals(permanentClickCode))) {
                // The one-shot state is cleared before executing, so the next result is not
                // treated as a permanent click.
                isPermanentClicked = false
                permanentClickCode = null

                executeScanCallBack(barcode)

                // Shows the copied notice in the hint view for 2500 ms.
                PopupHelper.tempChangeText(mActivity, R.string.notification_copied_text, R.anim.fade_in_default, 2500, tvToggleHint)


            } else if ((scannerMode == ScannerMode.NORMAL || (scannerMode == ScannerMode.PHOTO && barcode != NO_PERMISSIONS)) && !isWaitingExecution && mParentView.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
                // auto collapse
                handleResultAndCollapse(barcode)
                // After a photo result is handled, panel sliding is turned on again.
                if (scannerMode == ScannerMode.PHOTO) {
                    mParentView.setSlidingEnabled(true)
                }
            }
        }

        registerLifeCycle()
    }

}
