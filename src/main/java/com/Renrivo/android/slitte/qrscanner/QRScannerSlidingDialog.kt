/*
 * Runs a QR scanner inside a sliding-up panel. It binds a CameraX preview and a QrCodeAnalyzer,
 * interpolates the handle and icon views as the panel opens, and routes each scanned value to the
 * host activity. A decoded value enters through barcodeScannerCallback and passes the duplicate
 * and mode filters in handleDetections. setScanResult then builds the result Intent, starts a BLE
 * device report for matching codes and resolves the code through checkCode. handleChaynsCode runs
 * the resolved code at once through executeQrCode or preparePostRequest, or, in collapsed
 * permanent mode, parks it in qrCodeCallback until executeQrCodeCallback is called. Most view work
 * is posted to the main thread, and DownloadUserQrImageCallback loads the user's own code image
 * into ivUserQr.
 */
package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.Manifest.permission.CAMERA
import android.animation.Animator
import android.animation.ArgbEvaluator
import android.animation.ValueAnimator
import android.animation.ValueAnimator.AnimatorUpdateListener
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.location.LocationManager
import android.media.AudioAttributes
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Size
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.ViewTreeObserver
import android.view.inputmethod.InputMethodManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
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
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.OnLifecycleEvent
import coil.ComponentRegistry
import coil.ImageLoader
import coil.request.ImageRequest
import coil.decode.SvgDecoder
import com.Renrivo.android.chayns.calls.action.general.GetAccessStateCall
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.helpers.GPSManager
import com.Renrivo.android.helpers.NativeDialog
import com.Renrivo.android.helpers.webdialog.WebDialogUtil
import com.Renrivo.android.helpers.webdialog.confirm.OnConfirmDialogResultCallback
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.ar.ImageTrackingFragment
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.manager.BleManager
import com.Renrivo.android.slitte.manager.BluetoothManager
import com.Renrivo.android.slitte.manager.DeviceManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.unity.ChaynsUnityPlayerActivity
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitch
import com.Renrivo.android.slitte.widgets.toggleswitch.ToggleSwitchButton
import com.google.gson.Gson
import com.google.mlkit.vision.common.InputImage
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData
import java.io.File
import java.io.IOException
import java.io.Serializable
import java.util.LinkedHashMap
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.minidev.json.JSONValue
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONObject
import unnamed.Blescan

/**
 * Drives the QR scanner sliding panel: sizes the camera preview and blends the header views as the
 * panel slides.
 *
 * Drives the QR scanner's mode toggle switch, the pulse animation of the QR icon and a one-shot
 * callback.
 */
class QRScannerSlidingDialog(val mActivity: Activity, private val mMainView: View, val mParentView: SlidingUpPanelLayout, private val vTouchDrag: View?) {

    /**
     * These are set when startCameraSource binds the camera. cameraControl drives zoom and torch.
     * The min and max ratios hold the bound camera's zoom limits; they stay 0 until a binding
     * reads them, and setZoomRatio clamps every target to them.
     */
    private var cameraControl: CameraControl? = null
    private var cameraX: Camera? = null
    private var maxZoomRatio = 0f
    private var minZoomRatio = 0f

    /**
     * True while a scanned code waits for the user's confirming tap. animateResizeDragView sets
     * it, and resetWaitAnimation clears it. While it is set, handleDetections drops new codes and
     * a tap on the scanner content does not expand the panel.
     */
    var isWaitingExecution = false

    /**
     * Read from isInMultiWindowMode in configureDialogStyle. In split screen the preview takes the
     * full display height and width instead of the clamped square.
     */
    private var isSplitScreen = false
    /**
     * Mirrors the visibility that showCameraOverlay last gave to rlCameraOverlay.
     */
    private var isShowingCameraOverlay = false

    /**
     * Whether the camera is started.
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
    /**
     * Tracks the torch state, so turnFlash calls enableTorch only when the state really changes.
     * stopCamera resets it to false together with the other camera flags.
     */
    private var mIsFlashActive = false
    private var lastCodeFormats: IntArray? = null

    /**
     * Created anew by each startCameraSource and added to flCameraPreview. stopCameraSource drops
     * the reference and removes all children of that frame.
     */
    private var previewView: PreviewView? = null
    private var qrCodeAnalyzer: QrCodeAnalyzer? = null
    /**
     * Holds the deferred action for a code parked in collapsed permanent mode.
     * executeQrCodeCallback runs it once with true and clears it, and a newer parked code replaces
     * a pending one.
     */
    private var qrCodeCallback: Callback<Boolean>? = null
    /**
     * The clamped preview width from configureDialogStyle. It feeds the first estimate of the QR
     * icon's end top margin.
     */
    private var screenWidth: Int = 0
    @Suppress("PropertyName")
    private val mChaynsCodeClient = OkHttpClient()
    private val mDataDirtClient = OkHttpClient()
    private val mLocationAccessTokenClient = OkHttpClient()
    /**
     * Tells the first mode selection, logged as "Start with ...", apart from later ones, logged as
     * "Switch to ...", in the StateQR info log.
     */
    private var infoLogStateQRinit = false
    /**
     * Start and end geometry for the header animation. setMainAlpha interpolates each value
     * linearly as start + (end - start) * alpha. The start positions are captured after layout,
     * and the end values come from configureDialogStyle.
     */
    private var qrIconSmallStartY = 0f
    private var qrIconEndTopMargin = 0f
    private var qrIconEndHeight = 0
    private var qrIconEndWidth = 0
    private var qrIconStartWidth = 0
    private var qrIconStartHeight = 0
    private var qrIconStartTopMargin = 0f
    private var vRoundedBorderStartY = 0f
    private var vRoundedStartY = 0f

    var scannerMode = ScannerMode.NORMAL
        private set
    /**
     * The system display density, used to turn dp into pixels. For example, at density 2.0 the 70
     * dp start size of the QR icon becomes 140 px.
     */
    private var pixelDensity = Resources.getSystem().displayMetrics.density
    /**
     * Null until setHasPermission first runs. Tests written as != true treat null as not granted,
     * while the permission request in startCamera fires only for an explicit false.
     */
    private var hasCameraPermission: Boolean? = null
    /**
     * Main-thread handler that posts hideToggleHintRunnable. Each mode change removes the pending
     * hide first, so the hint stays visible for 2000 ms after the latest change, not after the
     * first.
     */
    private val hideToggleHintHandler by lazy { Handler(Looper.getMainLooper()) }

    private val imm: InputMethodManager by lazy {
        mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
    }

    private val vibrator: Vibrator by lazy {
        mActivity.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
    }

    /**
     * Set when the user confirms a parked code. The next barcode callback then takes the permanent
     * branch even when scannerMode is not PERMANENT, unless the value repeats permanentClickCode.
     */
    var isPermanentClicked = false
    /**
     * The raw value whose scan was parked for a click. The permanent branch of
     * barcodeScannerCallback skips this value, so the clicked code is not run a second time.
     */
    var permanentClickCode: String? = null
    /**
     * Set by onPause. onResume clears it once it has re-applied the permission state with force.
     */
    private var wasActivityResumed = false

    /**
     * Each view is looked up in mMainView on first use, so the inflated layout must contain these
     * ids before any member touches them.
     */
    private val cvHandle: CardView by lazy { mMainView.findViewById(R.id.cvHandle) }
    private val vRounded: ImageView by lazy { mMainView.findViewById(R.id.vRounded) }
    private val rlRoot: RelativeLayout by lazy { mMainView.findViewById(R.id.rlRoot) }
    private val tvScanner: TextView by lazy { mMainView.findViewById(R.id.tvScanner) }
    private val qrIconSmall: ImageView by lazy { mMainView.findViewById(R.id.qr_icon) }
    internal val qrIcon: RelativeLayout by lazy { mMainView.findViewById(R.id.vQrFrame) }
    private val llHandle: RelativeLayout by lazy { mMainView.findViewById(R.id.llHandle) }
    private val flFadeView: FrameLayout by lazy { mMainView.findViewById(R.id.flFadeView) }
    /**
     * Uses the same id as flFadeView, so both names refer to one view. setFlCameraPreviewOpacity
     * sets its alpha, showCameraPreviewRunnable hides it and setSlidingColor tints it.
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
    internal val ivUserQr: ImageView by lazy { mMainView.findViewById(R.id.ivQrUser) }
    private val rlQrUser: RelativeLayout by lazy { mMainView.findViewById(R.id.vQrUser) }
    private val rlControls: LinearLayout by lazy { mMainView.findViewById(R.id.rlControls) }
    /**
     * The width-by-height preview size built in configureDialogStyle. It is lateinit, so reading
     * it before the first configureDialogStyle call throws.
     */
    private lateinit var previewLayoutParams: FrameLayout.LayoutParams

    /**
     * Has no initializer; init assigns it before any use.
     * Used as the background colour of the no-permission view.
     */
    private var slidingColor: Int
    /**
     * Starts as codeTypeDefault (QR). setBackgroundIcon replaces it together with lastCodeFormats.
     */
    private var lastCodeType = codeTypeDefault

    /**
     * Colours for the icon pulse in showRoundIcons. Grey is the resting tint; blue, or white in
     * dark mode, is the highlighted one.
     */
    private val colorGrey: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.account_grey) }
    private val colorBlue: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.chayns_app_main_color) }
    private val colorWhite: Int by lazy { ContextCompat.getColor(mActivity.applicationContext, R.color.custom_bootom_nav_bar_active_dark_mode) }

    /**
     * The last value handed to setScanResult. handleDetections compares each new value with it,
     * ignoring case, and treats a match as already handled. barcodeScannerCallback and startCamera
     * reset it to an empty string.
     */
    private var mLastDetectedBarcodeValue: String? = null
    private val clearLastDetectionRunnable = Runnable { mLastDetectedBarcodeValue = "" }
    /**
     * Runs from lastDetectedValueHandler 2000 ms after a repeated or blocked scan. Through a
     * second main-thread post, it ends the wait state via resetWaitAnimation, but only if the wait
     * is still active when that post runs.
     */
    private val clearWaitingRunnable = Runnable {
        Handler(Looper.getMainLooper()).postDelayed({
            if (isWaitingExecution) {
                resetWaitAnimation()
            }
        }, 0L)
    }
    /**
     * Main-thread handler that owns both clear runnables, so handleDetections can test and remove
     * exactly these callbacks.
     */
    private val lastDetectedValueHandler = Handler(Looper.getMainLooper())

    /**
     * Set from the nav bar colour in init and replaced by setSlidingColor.
     */
    private var slidingGreyColor: Int
    /**
     * Iteration follows insertion order, which init sets as NORMAL, PERMANENT, FLASH, ZOOM, PHOTO.
     * Insertion order fixes the switch positions: each decorator maps a position index to a mode
     * through keys.toTypedArray()[position].
     */
    private val switchDrawables = LinkedHashMap<ScannerMode, Drawable>()
    /**
     * Supplies the rotation and display size that configureDialogStyle reads.
     */
    private var displayHelper: DisplayHelper
    private val showCameraPreviewRunnable: Runnable

    // Hides the toggle hint again after it has been shown
    private val hideToggleHintRunnable = Runnable { tvToggleHint.visibility = View.GONE }
    /**
     * Entry point for decoded values; init assigns it, because a val without an initialiser must
     * be set there.
     */
    val barcodeScannerCallback: Callback<String>

    /**
     * configureDialogStyle recomputes landscape on each call. It sets orientationChanged when the
     * value differs from currentScape, the value of the previous call; a change stops a running
     * camera and restarts it in permanent mode.
     */
    private var landscape = false
    var orientationChanged = false

    companion object {
        @JvmField
        val TAG: String = QRScannerSlidingDialog::class.java.name
        @JvmField
        val codeTypeDefault = QRScanCall.CodeType.QR
        /**
         * MIN_ZOOM_RATIO is applied when the camera is bound and when ZOOM mode is left.
         * MAX_ZOOM_RATIO is requested when ZOOM mode is chosen. setZoomRatio clamps both to the
         * camera's own range.
         */
        private val MIN_ZOOM_RATIO = 1.5f
        private val MAX_ZOOM_RATIO = 10f
        /**
         * A sentinel value that can arrive in barcodeScannerCallback. It never runs a code in the
         * permanent branch and never auto-collapses in PHOTO mode, but in NORMAL mode it still
         * reaches handleResultAndCollapse. setSettings reads a bundle flag under the same text.
         */
        private val NO_PERMISSIONS = "NO_PERMISSIONS"
        /**
         * Has the same text as the key under which setScanResult stores the location, so readers
         * of the result can use this constant.
         */
        const val INTENT_QR_GEO_RESULT = "INTENT_QR_GEO_LATITUDE"

        /**
         * Preference key holding ScannerMode.value of the last NORMAL or PERMANENT choice.
         * setToggleSwitch and stopCamera restore the switch position from it, with 0 as the
         * default.
         */
        var SCAN_MODE = "SCAN_MODE"
        /**
         * Preference key for a random UUID that identifies this device in BLE scan reports.
         * scanBleDevicesForQrCode creates it on its first run.
         */
        private const val PREF_BLE_SCAN_UNIQUE_DEVICE_ID = "PREF_BLE_SCAN_UNIQUE_DEVICE_ID"
        const val INTENT_EXTRA_FRONT_CAMERA = "INTENT_EXTRA_FRONT_CAMERA"
        const val INTENT_EXTRA_GEOLOCATION = "INTENT_EXTRA_GEOLOCATION"
        const val infoLogStateQR = "StateQR"
        const val infoLogHandleQR = "HandleQR"
        const val infoLogExecuteQR = "ExecuteQR"
        /**
         * Request code of the image picker that PHOTO mode starts, so the picked image comes back
         * to mActivity's activity result with this code.
         */
        const val PHOTO_QR_REQUEST_CODE = 99
    }

    /**
     * The numeric values are 0 to 4 in declaration order.
     * value is compared with toggleSwitch.checkedPosition, so the numbers must match the toggle
     * positions.
     */
    enum class ScannerMode(val value: Int) {
        NORMAL(0),
        PERMANENT(1),
        FLASH(2),
        ZOOM(3),
        PHOTO(4)
    }

    /**
     * The types of scanned chayns codes.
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

    /**
     * Set once the permission flow returns a status other than ASKED, or through
     * setPermissionsAsked. Without a grant, it makes setMainAlpha fade the QR icon more steeply.
     */
    private var cameraPermissionAsked = false
    /**
     * True while the camera runs for a timed hidden scan started by startCamera. The timed stop
     * fires only while this flag is still set.
     */
    private var hiddenCamera = false
    /**
     * The Y position of the last ACTION_DOWN on the handle. llHandle_OnTouch measures the swipe
     * distance from it.
     */
    private var mInitialMotionY: Float = 0f
    /**
     * The most recent pulse animation. showRoundIcons ignores new calls while it runs.
     */
    private var iconScaleAnim: ValueAnimator? = null
    private var withQrButtonAnimation = false
    private var cameraProvider: ProcessCameraProvider? = null
    /**
     * A single background thread for image analysis. It is created on the first camera start and
     * reused by every later start.
     */
    private val analysisExecutor by lazy { Executors.newSingleThreadExecutor() }
    /**
     * Non-null only while the no-permission view is attached to rlScannerContent.
     */
    private var llErrorNoPermission: QrScannerErrorNoPermission? = null
    /**
     * The last known location, filled by updateCurrentLocation and attached to each scan result
     * Intent. It stays null while fine location permission is missing.
     */
    private var geoLocation: RequestGeoLocationCall.GeoLocation? = null

    /**
     * Layout params of qrIcon and ivUserQr, which setMainAlpha changes in place.
     * configureDialogStyle fetches them, so the header icons do not resize before that call.
     */
    private var vQrIconParams: RelativeLayout.LayoutParams? = null
    private var userQrIconParams: RelativeLayout.LayoutParams? = null
    private var userQrDrawable: Drawable? = null
    /**
     * Set by DownloadUserQrImageCallback. While it is true, setBackgroundIcon keeps the user's
     * image instead of the QR logo, and setMainAlpha fades qrIcon out twice as fast.
     */
    var userQrImageLoaded = false
    private var userQrIconStartHeight = 0
    private var userQrIconStartTopMargin = 0f
    private var userQrIconEndHeight = 0
    private var userQrIconEndWidth = 0
    private var userQrIconEndTopMargin = 0f

    /**
     * The orientation seen by the previous configureDialogStyle call.
     */
    private var currentScape = false
    /**
     * The last target zoom from setZoomRatio. Leaving ZOOM mode resets the zoom only when this
     * value differs from MIN_ZOOM_RATIO.
     */
    private var currentZoom: Float = 0f

    /**
     * Evaluated on each access, so colours computed later follow a change in either the location's
     * colour mode or the system night mode.
     */
    private val isDarkMode: Boolean
        get() = (SlitteActivity.instance?.locationColorMode == ColorManager.MODE.DARK) || SlitteApp.isDarkModeOn(mActivity)

    /**
     * Follows isCameraStarted: true while the camera runs and codes can be scanned.
     */
    var canScanQrCode = false

    /**
     * Order matters: the switch drawables must be filled before configureDialogStyle calls
     * setToggleSwitch. The vals without initialisers, barcodeScannerCallback and
     * showCameraPreviewRunnable, must also be assigned before init ends.
     */
    init {

        // The sliding colour starts as white; setSlidingColor later animates from whatever value
        // is stored here.
        slidingColor = Color.WHITE
        slidingGreyColor = getCustomBottomNavBarColor()

        displayHelper = DisplayHelper(mActivity)

        // Without a SlitteActivity instance no drawables are added, so setToggleSwitch builds no
        // switch at all.
        val slitteActivity = SlitteActivity.instance
        if (slitteActivity != null) {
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
            // PERMANENT is added only when isChaynsApp is set, so the switch has five positions
            // then and four otherwise.
            if (SlitteApp.isChaynsApp) {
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

        showCameraPreviewRunnable = Runnable {
            // Loading bar needs to be invisible
            flCameraPreview.visibility = View.VISIBLE
            fadingView.visibility = View.GONE

            PopupHelper.fade(mActivity, mMainView, tvToggleHint, R.anim.fade_in_default, null, 0, 8f)
        }

        // configure style of dialog layout
        configureDialogStyle()

        // Starts loading the user's QR image right away. The result arrives later through
        // DownloadUserQrImageCallback.
        downloadUserQrImage()

        // Empties the last detected value first, then picks a path. In permanent mode, or right
        // after a permanent click, a new code other than the clicked one is executed, and a
        // "copied" hint shows for 2500 ms. In NORMAL mode, or PHOTO mode with a real value, and
        // only while nothing waits and the panel is not hidden, the code is handled and the panel
        // closes. Every other combination, such as FLASH or ZOOM mode, drops the value.
        barcodeScannerCallback = Callback { barcode ->
            mLastDetectedBarcodeValue = ""
            if (barcode.isNullOrEmpty()) return@Callback

            if ((scannerMode == ScannerMode.PERMANENT || isPermanentClicked) && !(barcode == NO_PERMISSIONS || barcode.equals(permanentClickCode))) {
                // Resets the click state, so a later code outside permanent mode does not reach
                // this branch again without a new click.
                isPermanentClicked = false
                permanentClickCode = null

                executeScanCallBack(barcode)

                PopupHelper.tempChangeText(mActivity, R.string.notification_copied_text, R.anim.fade_in_default, 2500, tvToggleHint)


            } else if ((scannerMode == ScannerMode.NORMAL || (scannerMode == ScannerMode.PHOTO && barcode != NO_PERMISSIONS)) && !isWaitingExecution && mParentView.panelState != SlidingUpPanelLayout.PanelState.HIDDEN) {
                // auto collapse
                handleResultAndCollapse(barcode)
                // After a photo scan, panel sliding is turned back on once the code has been
                // handed on.
                if (scannerMode == ScannerMode.PHOTO) {
                    mParentView.setSlidingEnabled(true)
                }
            }
        }

        // Registers a lifecycle observer for this instance, so onResume runs on each activity
        // resume even before the camera has started.
        registerLifeCycle()
    }

    /**
     * A code seen in permanent mode, or the one after a permanent click, goes through the same
     * detection handling as in the open scanner.
     */
    private fun executeScanCallBack(barcode: String) {
        handleDetections(barcode)
    }

    /**
     * Handles the code and closes the scanner panel.
     */
    private fun handleResultAndCollapse(barcode: String) {
        handleDetections(barcode)
        SlitteActivity.instance?.closeSlidingQRScanner()
    }

    /**
     * Barcode requests always show the barcode logo. For QR codes the logo is set only while the
     * user's own image is not loaded, and with isChaynsApp set the icon is made fully opaque
     * first.
     */
    fun setBackgroundIcon(codeType: QRScanCall.CodeType, codeFormats: IntArray?) {
        // These are stored for later use.
        lastCodeType = codeType
        lastCodeFormats = codeFormats

        if (codeType == QRScanCall.CodeType.BARCODE) {
            qrIcon.setBackgroundResource(R.drawable.barcode_logo)
        } else if (!userQrImageLoaded) {
            qrIcon.apply {
                if (SlitteApp.isChaynsApp) {
                    alpha = 1f
                }
            }.setBackgroundResource(R.drawable.qr_scanner_logo)
        }
    }

    /**
     * Does nothing while the panel is collapsed. Otherwise, after a pause and with permission
     * granted, it forces setHasPermission, so the no-permission view and the overlay are rebuilt
     * even if the stored flag did not change.
     */
    fun onResume() {
        if (mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
            return
        }

        val hasPermission = hasCameraPermission == true || (ContextCompat.checkSelfPermission(mActivity, CAMERA) == PERMISSION_GRANTED)
        // re-apply the permission state if the activity was resumed and camera permission is granted
        if (wasActivityResumed && hasPermission) {
            setHasPermission(hasPermission, true)
            wasActivityResumed = false
        }
    }

    /**
     * Only unbinds the use cases and drops the preview view. Flags such as isCameraStarted and
     * mIsFlashActive keep their values, unlike in stopCamera.
     */
    fun onPause() {
        wasActivityResumed = true
        stopCameraSource()
    }

    /**
     * Creates and start the CameraX.
     */
    private fun startCameraSource(codeType: QRScanCall.CodeType?, codeFormats: IntArray?) {
        Log.d(TAG, "Starting cameraX")
        // getInstance returns a future. The binding happens in its listener on the main executor,
        // so everything inside the listener runs after this method has returned.
        val cameraProviderFuture = ProcessCameraProvider.getInstance(mActivity)
        // Each start adds a fresh PreviewView; stopCameraSource later removes all children of
        // flCameraPreview.
        previewView = PreviewView(mActivity)
        flCameraPreview.addView(previewView)
        val dialog = this
        cameraProviderFuture.addListener({
            dialog.cameraProvider = cameraProviderFuture.get()

            // Set up the preview use case to display camera preview.
            val mPreview = Preview.Builder().build().apply {
                setSurfaceProvider(previewView?.surfaceProvider)
            }

            // The first argument lets the analyzer change the zoom through setZoomRatio; codeType
            // and codeFormats are passed on unchanged.
            dialog.qrCodeAnalyzer = QrCodeAnalyzer({ dialog.setZoomRatio(it) }, codeType, codeFormats)
            val cameraExecutor = dialog.analysisExecutor
            // Requests 1280x720 frames and keeps only the newest one, so a slow analysis skips
            // frames instead of queuing them.
            val imageAnalysis = ImageAnalysis.Builder()
                    .setTargetResolution(Size(1280, 720))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                    .apply {
                        setAnalyzer(cameraExecutor, dialog.qrCodeAnalyzer!!)
                    }

            // Choose the camera by requiring a lens facing
            val cameraSelector = CameraSelector.DEFAULT_BACK_CAMERA

            // The binding is skipped once the activity is destroyed. unbindAll first makes the new
            // binding replace earlier use cases instead of adding to them. If mActivity is not a
            // LifecycleOwner, the cast throws and the catch only logs it.
            try {
                (dialog.mActivity as LifecycleOwner).let { owner ->
                    if (owner.lifecycle.currentState != Lifecycle.State.DESTROYED) {
                        // Unbind use cases before rebinding
                        dialog.cameraProvider?.unbindAll()

                        // Bind use cases to camera
                        dialog.cameraX = dialog.cameraProvider?.bindToLifecycle(
                                owner, cameraSelector, mPreview, imageAnalysis)
                        dialog.cameraControl = dialog.cameraX?.cameraControl
                        // Reads the zoom limits from the current zoom state, falling back to 0
                        // when no state is known yet, and then starts at MIN_ZOOM_RATIO.
                        dialog.minZoomRatio = dialog.cameraX?.cameraInfo?.zoomState?.value?.minZoomRatio ?: 0f
                        dialog.maxZoomRatio = dialog.cameraX?.cameraInfo?.zoomState?.value?.maxZoomRatio ?: 0f

                        dialog.cameraControl?.setZoomRatio(MIN_ZOOM_RATIO)
                    }
                }
            } catch (exc: Exception) {
                Log.e(TAG, exc, "Binding failed! :(")
            }

        }, ContextCompat.getMainExecutor(mActivity))
    }

    /**
     * Runs the current analyzer on a still image. It does nothing until a camera start has created
     * qrCodeAnalyzer.
     */
    fun detectCodeInImage(imageFile: InputImage) {
        qrCodeAnalyzer?.processImageFile(imageFile, mActivity)
    }

    /**
     * The inverse of the panel progress: at 0 the fade layer fully covers the preview, and at 1 it
     * is transparent.
     */
    fun setFlCameraPreviewOpacity(alpha: Float) {
        flFadeView.alpha = 1f - alpha
    }

    /**
     * Stops the CameraX.
     */
    private fun stopCameraSource() {
        Log.d(TAG, "Stopping camera preview")
        // The provider is dropped, and the next startCameraSource fetches it again.
        cameraProvider?.unbindAll()
        cameraProvider = null
        previewView = null
        flCameraPreview.removeAllViews()
    }

    /**
     * Fills a fresh two-element array with qrIcon's x and y in screen coordinates.
     */
    fun getLocationOnScreenForQrIcon(): IntArray {
        val location = IntArray(2)
        qrIcon.getLocationOnScreen(location)
        return location
    }

    /**
     * Turns the panel slide offset in [0, 1] into a header colour and a progress value, and
     * ignores values outside that range. The colour blends from the nav bar colour at 0 to white
     * at 1; for example, 0.25 gives a colour a quarter of the way to white and progress 0.25. The
     * view changes run on the UI thread.
     */
    fun setMainAlpha(topOffset: Float) {
        if (topOffset > 1 || topOffset < 0) return
        var alpha = topOffset / 1
        var color = getCustomBottomNavBarColor()
        if (topOffset <= 1) {
            color = ArgbEvaluator().evaluate(alpha, getCustomBottomNavBarColor(), Color.WHITE) as Int
        } else {
            val newAlpha = (1 - topOffset) / 1
            val reverseAlpha = 1 - newAlpha
            if (reverseAlpha > 0) {
                color = ArgbEvaluator().evaluate(reverseAlpha, Color.WHITE, getCustomBottomNavBarColor()) as Int
                alpha = newAlpha
            }
        }
        // Any positive offset makes qrIcon visible, which undoes the INVISIBLE state that
        // configureDialogStyle sets when isChaynsApp is false.
        if (!(topOffset <= 0)) {
            qrIcon.visibility = View.VISIBLE
        } else {
            alpha = 0f
        }
        val finalAlpha = alpha
        val finalColor = color
        mActivity.runOnUiThread { setMainAlphaOnUiThread(this, finalColor, finalAlpha) }
    }

    private fun setMainAlphaOnUiThread(dialog: QRScannerSlidingDialog, color: Int, alpha: Float) {
        dialog.setMainAlpha(color, alpha)
    }

    /**
     * Applies one progress value to all header views. Each size and margin is start + (end -
     * start) * alpha; for example, a 140 px start width and a 400 px end width give 270 px at
     * alpha 0.5. vRounded, vRoundedBorder and tvScanner use a factor of 20, so they are fully
     * faded from alpha 0.05 on, and the rounded views move 1000 px down per unit of progress.
     */
    private fun setMainAlpha(backgroundColor: Int, alpha: Float) {
        qrIcon?.backgroundTintList = ColorStateList.valueOf(backgroundColor)
        cvHandle.setCardBackgroundColor(backgroundColor)

        setFlCameraPreviewOpacity(alpha)

        // When isChaynsApp is false, the handle stays fully opaque.
        if (SlitteApp.isChaynsApp) {
            cvHandle.alpha = alpha
        } else {
            cvHandle.alpha = 1f
        }

        if (vQrIconParams != null) {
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

        // With the user's image loaded, qrIcon fades twice as fast as the progress and is gone
        // from 0.5 on. Otherwise it keeps most of its alpha, 0.6 at full progress. After a
        // permission request without a grant, and from progress 0.2 on, the alpha is 2 - 4 *
        // alpha, which reaches 0 at 0.5.
        if (userQrImageLoaded) {
            qrIcon.alpha = 1 - (alpha * 2)
            qrIcon.requestLayout()
        } else {
            val maxAlpha = if (cameraPermissionAsked && hasCameraPermission != true && alpha >= .2f)
                2f else 1f

            val alphaFactor =
                if (cameraPermissionAsked && hasCameraPermission != true && alpha >= .2f)
                    4f
                else .4f

            qrIcon.alpha = maxAlpha - (alphaFactor * alpha)
            qrIcon.requestLayout()
        }

        vRounded.alpha = 1f - 20f * alpha
        vRounded.y = vRoundedStartY + 1000 * alpha

        vRoundedBorder.alpha = (1f - 20f * alpha).coerceAtLeast(0f).coerceAtMost(1f)
        vRoundedBorder.y = vRoundedBorderStartY + (1000 * alpha)

        tvScanner.alpha = 1f - 20f * alpha

        // The small icon fades out at one third of the progress (1 - 3 * alpha) while scaling up
        // by 20 per unit, to about 7.7 times its size at that point.
        qrIconSmall.alpha = 1f - 3f * alpha
        qrIconSmall.scaleX = 1f + 20f * alpha
        qrIconSmall.scaleY = 1f + 20f * alpha

        qrIconSmall.y = qrIconSmallStartY + 1000 * alpha

        // The activity's fake handle shrinks vertically toward its bottom edge, pivoting at
        // fakeHandle's measured height, and is flat at full progress.
        val fakeHandleContainer = SlitteActivity.instance?.fakeHandleContainer
        if (fakeHandleContainer != null) {
            fakeHandleContainer.pivotY = (SlitteActivity.instance?.fakeHandle?.measuredHeight
                ?: 0).toFloat()
            fakeHandleContainer.scaleY = 1f - alpha
        }

        // Updates the no-permission text colour on every frame, so it follows the current dark
        // mode.
        llErrorNoPermission?.setTextViewColor(textColor)
    }

    /**
     * A null bundle changes nothing. A true NO_PERMISSIONS flag marks the camera as not permitted
     * before the location refresh.
     */
    fun setSettings(settings: Bundle?) {
        if (settings != null) {
            if (settings.getBoolean("NO_PERMISSIONS")) {
                setHasPermission(false)
            }
            updateCurrentLocation()
        }
    }

    /**
     * Returns without fine location permission and keeps the previous geoLocation. Otherwise the
     * last location arrives asynchronously, so a scan made before it arrives still carries the
     * older value. The coordinates are also stored as strings in preferences.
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
                SlitteApp.appContext,
                "PREF_LOCATION_LONG",
                location.longitude.toString() + ""
            )
            Preferences.setPreference(
                SlitteApp.appContext,
                "PREF_LOCATION_LAT",
                location.latitude.toString() + ""
            )
        }
    }

    /**
     * Acts only while camera permission is known to be granted, so this method cannot show the
     * overlay over the no-permission view.
     */
    fun showHideOverlay(show: Boolean) {
        if (hasCameraPermission == true) {
            rlCameraOverlay?.visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    fun configureDialogStyle() {
        // Pivots the overlay at its bottom-right corner. Measured sizes are 0 before the first
        // layout pass, so an early call pivots at the origin.
        rlCameraOverlay.pivotX = rlCameraOverlay.measuredWidth.toFloat()
        rlCameraOverlay.pivotY = rlCameraOverlay.measuredHeight.toFloat()

        llHandle?.setOnClickListener { view -> llHandle_OnClick(view) }
        llHandle?.setOnTouchListener { view, motionEvent -> llHandle_OnTouch(view, motionEvent) }
        // Raises the drag view above its siblings (z 100) and hands it to the panel as the drag
        // area; a null view is passed on as it is.
        vTouchDrag?.z = 100f
        mParentView.setDragView(vTouchDrag)

        setToggleSwitch()

        rlScannerContent?.setOnClickListener { view -> mainLayoutQR_OnClick(view) }

        // Any rotation other than 0 or 180 degrees counts as landscape. In a portrait rotation,
        // the activity's own isLandscape can still set it.
        landscape = displayHelper.rotation != Surface.ROTATION_0 && displayHelper.rotation != Surface.ROTATION_180
        if (!landscape) {
            landscape = SlitteActivity.instance?.isLandscape == true
        }

        if (currentScape != landscape) {
            orientationChanged = true
            currentScape = landscape
        } else {
            orientationChanged = false
        }

        // Multi-window mode exists from API 24 (N); on older devices isSplitScreen stays false.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            isSplitScreen = mActivity.isInMultiWindowMode
        }

        // width starts as the longer display side in landscape, or when the display is wider than
        // tall, and as the shorter side otherwise.
        val size = displayHelper.size
        var width: Int = if (landscape || size.x > size.y) Math.max(
            size.x,
            size.y
        ) else Math.min(size.x, size.y)

        // The start positions of the rounded views are captured after layout, only while the panel
        // is not expanded and the orientation has not changed. setMainAlpha therefore measures its
        // offsets from the resting position.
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

        // For example, on a tablet or in landscape outside split screen, with a 600 px limit: a
        // 2400 px wide display gives a third of 800, which exceeds the limit, so the width is 600;
        // a 1500 px display gives 500. Phones are capped at the limit unless in split screen,
        // where the full width is kept.
        val qrWidthFlexPx = mActivity.resources.getDimension(R.dimen.qrscanner_width_tablet).toInt()


        width = if (((SlitteApp.isTablet || landscape || (size.x > size.y)) && !isSplitScreen)) {
            val thirdWidth = width / 3f
            if (thirdWidth > qrWidthFlexPx || width < qrWidthFlexPx) qrWidthFlexPx.toFloat() else thirdWidth
        } else {
            if (width > qrWidthFlexPx && !isSplitScreen) qrWidthFlexPx.toFloat() else width.toFloat()
        }.toInt()

        // In split screen the preview is as tall as the display; otherwise it is square.
        val height = if (isSplitScreen) size.y else width

        screenWidth = width


        // A one-shot listener: on the first global layout it removes itself and requests one more
        // layout of the overlay.
        rlCameraOverlay.viewTreeObserver.addOnGlobalLayoutListener(object :
            ViewTreeObserver.OnGlobalLayoutListener {

            override fun onGlobalLayout() {
                rlCameraOverlay.viewTreeObserver.removeOnGlobalLayoutListener(this)
                rlCameraOverlay.requestLayout()
            }
        })

        previewLayoutParams = FrameLayout.LayoutParams(width, height)

        vQrIconParams = qrIcon.layoutParams as RelativeLayout.LayoutParams
        userQrIconParams = ivUserQr.layoutParams as RelativeLayout.LayoutParams

        // Start sizes are converted from dp to px, and the negative top margins pull the icons up.
        // The qrIconEndTopMargin computed here still uses the old qrIconEndHeight; the post block
        // below replaces it.
        qrIconStartWidth = (70 * pixelDensity).toInt()
        qrIconStartHeight = (70 * pixelDensity).toInt()
        userQrIconStartHeight = (30 * pixelDensity).toInt()
        qrIconStartTopMargin = -22 * pixelDensity
        userQrIconStartTopMargin = -15f * pixelDensity
        qrIconEndTopMargin = ((screenWidth - (80 * pixelDensity).toInt()) / 2f) - (qrIconEndHeight / 2f)

        // After layout, the end sizes derive from the main view height: the user image becomes 48%
        // of it and the QR frame 1.3 times that. For example, a 1000 px view gives a 480 px image,
        // a 624 px frame, a 144 px image margin and a 96 px frame margin. The controls sit 5% of
        // the height above the bottom.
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


        // When isChaynsApp is false, the QR frame starts invisible; setMainAlpha shows it once the
        // panel moves.
        if (!SlitteApp.isChaynsApp) {
            qrIcon.visibility = View.INVISIBLE
        }
        qrIcon.requestLayout()


        // On a rotation change, a running camera is stopped. In permanent mode the scanner
        // restarts as a hidden camera, which the hidden-camera timer does not stop in that mode.
        if (orientationChanged) {
            if (isCameraStarted) {
                stopCamera()
            }
            if (scannerMode == ScannerMode.PERMANENT) {
                startCamera(true, false)
            }
        }

    }

    fun setToggleSwitch() {

        // Builds one switch button per drawable. The first decorator styles each button's
        // separator and paints its icon black. The second paints the icon white and applies the
        // mode of its position. The third paints the icon black again and undoes flash or zoom.
        if (switchDrawables.size > 0) {

            toggleSwitch.uncheckedBackgroundColor = ContextCompat.getColor(mActivity, R.color.fully_transparent)
            toggleSwitch.checkedBackgroundColor = ContextCompat.getColor(mActivity, R.color.fully_transparent)
            // Multiplying by pixelDensity turns dp into pixels, e.g. a density of 3 gives a 15 px
            // radius.
            toggleSwitch.borderRadius = (5 * pixelDensity)

            toggleSwitch.setView(R.layout.qrscanner_switch_item_layout, switchDrawables.size,
                    object : ToggleSwitchButton.ToggleSwitchButtonDecorator {

                        override fun decorate(toggleSwitchButton: ToggleSwitchButton, view: View, position: Int) {

                            val separator: View = toggleSwitchButton.findViewById(R.id.separator)
                            separator.setBackgroundColor(getCustomBottomNavBarColor())
                            val p = separator.layoutParams as RelativeLayout.LayoutParams
                            p.width = (1 * pixelDensity).toInt()
                            p.bottomMargin = 0
                            p.topMargin = 0

                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            toggleSwitchButton.setMode(key)

                            val ivToggleIcon = view.findViewById<ImageView>(R.id.ivToggleIcon)

                            // The zoom icon is drawn smaller, as a 16 dp square.
                            if (key == ScannerMode.ZOOM) {
                                val params = ivToggleIcon.layoutParams as LinearLayout.LayoutParams
                                params.width = (16f * pixelDensity).toInt()
                                params.height = (16f * pixelDensity).toInt()
                            }

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                // mutate keeps the colour filter from reaching other drawables
                                // that share this one's state; the filter paints the icon black.
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }
                        }
                    },
                    object : ToggleSwitchButton.ViewDecorator {

                        override fun decorate(view: View, position: Int) {

                            val separator: View = (view.parent as RelativeLayout).findViewById(R.id.separator)
                            separator.setBackgroundColor(getCustomBottomNavBarColor())
                            val p = separator.layoutParams as RelativeLayout.LayoutParams
                            p.width = (1 * pixelDensity).toInt()
                            p.bottomMargin = 0
                            p.topMargin = 0

                            val ivToggleIcon: ImageView = view.findViewById(R.id.ivToggleIcon)
                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }

                            // A change between NORMAL and PERMANENT is logged with the old and new
                            // mode before scannerMode is updated below.
                            if (scannerMode != key && (key == ScannerMode.NORMAL || key == ScannerMode.PERMANENT)
                                    && (scannerMode == ScannerMode.NORMAL || scannerMode == ScannerMode.PERMANENT)) {

                                val logData = LogstashData()

                                if (LoginManager.instance.currentPersonId != null) {
                                    logData.setPersonId(LoginManager.instance.currentPersonId!!)
                                }
                                logData.add("New Scan Mode", key)
                                logData.add("Old Scan Mode", scannerMode)

                                Log.v(TAG, "Scan Mode", logData)
                            }

                            when (key) {

                                ScannerMode.NORMAL -> {

                                    if (infoLogStateQRinit) {
                                        Log.i("StateQR", "Switch to default scanner")
                                    } else {
                                        infoLogStateQRinit = true
                                        Log.i("StateQR", "Start with default scanner")
                                    }

                                    scannerMode = ScannerMode.NORMAL
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_permanent_off)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    // Only NORMAL and PERMANENT are saved, so stopCamera returns
                                    // the switch to the last of these two after flash, zoom or
                                    // photo.
                                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.value)
                                }

                                ScannerMode.PERMANENT -> {

                                    if (infoLogStateQRinit) {
                                        Log.i("StateQR", "Switch to permanent scanner")
                                    } else {
                                        infoLogStateQRinit = true
                                        Log.i("StateQR", "Start with permanent scanner")
                                    }

                                    scannerMode = ScannerMode.PERMANENT
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_permanent_on)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    Preferences.setPreference(mActivity, SCAN_MODE, scannerMode.value)
                                }

                                // The torch comes on only when camera permission is known and the
                                // bound camera has a flash unit; turnFlash checks both.
                                ScannerMode.FLASH -> {
                                    scannerMode = ScannerMode.FLASH
                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_flash_on)
                                    tvToggleHint.visibility = View.VISIBLE

                                    val handler = hideToggleHintHandler
                                    handler.removeCallbacks(hideToggleHintRunnable)
                                    handler.postDelayed(hideToggleHintRunnable, 2000)

                                    turnFlash(true)
                                }

                                ScannerMode.ZOOM -> {

                                    scannerMode = ScannerMode.ZOOM

                                    tvToggleHint.text = mActivity.getString(R.string.toggle_hint_zoom_in)
                                    tvToggleHint.visibility = View.VISIBLE

                                    hideToggleHintHandler.removeCallbacks(hideToggleHintRunnable)
                                    hideToggleHintHandler.postDelayed(hideToggleHintRunnable, 2000)
                                    // Animates from MIN_ZOOM_RATIO up to the camera's maximum,
                                    // capped at MAX_ZOOM_RATIO.
                                    setZoomRatio(MAX_ZOOM_RATIO)
                                }

                                // Closes the sliding scanner and opens the system image picker,
                                // with PHOTO_QR_REQUEST_CODE as the request code.
                                ScannerMode.PHOTO -> {

                                    val activity: SlitteActivity? = SlitteActivity.instance

                                    activity?.closeSlidingQRScanner()

                                    val intent = Intent(Intent.ACTION_PICK)
                                    intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                                    mActivity.startActivityForResult(intent, PHOTO_QR_REQUEST_CODE)
                                }
                            }
                        }
                    },
                    object : ToggleSwitchButton.ViewDecorator {
                        override fun decorate(view: View, position: Int) {

                            val ivToggleIcon: ImageView = view.findViewById(R.id.ivToggleIcon)
                            val key: ScannerMode = switchDrawables.keys.toTypedArray()[position]

                            val icon = switchDrawables[key]

                            if (icon != null) {
                                icon.mutate()
                                icon.colorFilter = PorterDuffColorFilter(Color.BLACK, PorterDuff.Mode.SRC_ATOP)
                                ivToggleIcon.setImageDrawable(icon)
                            }

                            // Leaving flash turns the torch off. Leaving zoom animates back to
                            // MIN_ZOOM_RATIO unless the target is already there.
                            if (key == ScannerMode.FLASH) {
                                turnFlash(false)
                            } else if (key == ScannerMode.ZOOM) {

                                if (currentZoom != MIN_ZOOM_RATIO) {
                                    setZoomRatio(MIN_ZOOM_RATIO)
                                }
                            }
                        }

                    })

            // Restores the saved position, with 0 (NORMAL) as the default.
            val currentScannerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0)
            toggleSwitch.checkedPosition = currentScannerMode
        }
    }

    /**
     * Pulses qrIcon: it scales the icon to 1.15 and tints it from grey to blue, or white in dark
     * mode, over 350 ms. The end listener then plays the reverse. A call made while a pulse runs
     * is ignored.
     */
    internal fun showRoundIcons(show: Boolean) {
        if (iconScaleAnim?.isRunning == true) {
            return
        }

        val animStartValue = if (show) 1f else 1.15f
        val animEndValue = if (show) 1.15f else 1f
        val animDuration = 350L

        val scaleAnim = ValueAnimator.ofFloat(animStartValue, animEndValue)

        scaleAnim.duration = animDuration
        scaleAnim.addUpdateListener { animation ->
            val value = animation.animatedValue as Float
            qrIcon.scaleX = value
            qrIcon.scaleY = value
        }
        scaleAnim.addListener(object : Animator.AnimatorListener {
            override fun onAnimationStart(animation: Animator) {
            }

            override fun onAnimationEnd(animation: Animator) {
                // Shrink the icon back once it has been enlarged
                if (show) {
                    showRoundIcons(false)
                }
            }

            override fun onAnimationCancel(animation: Animator) {
            }

            override fun onAnimationRepeat(animation: Animator) {
            }
        })
        this.iconScaleAnim = scaleAnim

        // Background tint animation for the QR icon
        val beforeColor: Int
        val afterColor: Int
        if (show) {
            beforeColor = colorGrey
            afterColor = if (isDarkMode) colorWhite else colorBlue
        } else {
            beforeColor = if (isDarkMode) colorWhite else colorBlue
            afterColor = colorGrey
        }

        val colorAnim = ValueAnimator.ofArgb(beforeColor, afterColor)
        colorAnim.duration = animDuration
        colorAnim.addUpdateListener {
            qrIcon.backgroundTintList = ColorStateList.valueOf(it.animatedValue as Int)
        }

        // Both animators start together in one main-thread post, so the pulse runs on the UI
        // thread whichever thread called this method.
        Handler(Looper.getMainLooper()).post {
            iconScaleAnim?.start()
            colorAnim.start()
        }
    }


    /**
     * Sets the waiting state. Only entering it (enlarge true) pulses the QR icon and vibrates;
     * leaving it only clears the flag.
     */
    fun animateResizeDragView(enlarge: Boolean, code: String? = null) {

        isWaitingExecution = enlarge

        if (!enlarge) {
            return
        }

        showRoundIcons(true)

        vibrate()
    }


    /**
     * Runs the parked action with true and clears it, so a second call does nothing until a new
     * code is parked.
     */
    fun executeQrCodeCallback() {
        qrCodeCallback?.callback(true)
        qrCodeCallback = null
    }

    /**
     * Dispatches a resolved code by its numeric type. Site and Tapp codes with location info and a
     * site id go to openChaynsCodeLocation or openChaynsCodeTapp on a Default-dispatcher
     * coroutine. Dialog codes open a web dialog from their config with the URL added, and
     * document-scanner and Unity-model codes launch their screens. Remaining types go to the
     * activity as a plain scan result. Every path except REQUEST then sends a tracking entry.
     */
    private fun executeQrCode(result: Intent, chaynsCode: ChaynsCode) {
        when (chaynsCode.type) {
            // request codes are handled via preparePostRequest and are not tracked here
            ChaynsCodeType.REQUEST.value -> return
            ChaynsCodeType.SITE.value -> if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                // as? makes the call do nothing when mActivity is not a SlitteActivity.
                CoroutineScope(Dispatchers.Default).launch {
                    (mActivity as? SlitteActivity)?.openChaynsCodeLocation(chaynsCode)
                }
            } else {
                SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
            }
            ChaynsCodeType.TAPP.value -> if (chaynsCode.locationInfo != null && !TextUtils.isEmpty(chaynsCode.siteId)) {
                CoroutineScope(Dispatchers.Default).launch {
                    (mActivity as? SlitteActivity)?.openChaynsCodeTapp(chaynsCode)
                }
            } else {
                SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
            }
            ChaynsCodeType.DIALOGIFRAME.value, ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value -> {
                Log.i("ExecuteQR", "Execute in app")
                // A missing config skips the dialog; malformed JSON is logged and also skips it.
                try {
                    val dialogIframeConfig = chaynsCode.dialogIframeConfig
                    if (dialogIframeConfig != null) {
                        val config = JSONObject(dialogIframeConfig)
                        config.put("url", chaynsCode.dialogIframeUrl)
                        WebDialogUtil.createWebDialogJson(mActivity, config, null, chaynsCode.code)
                    }
                } catch (e: Exception) {
                    Log.e(TAG, e, "Error parsing DialogIframeConfig")
                }
            }
            ChaynsCodeType.OPEN_DOCUMENT_SCANNER.value -> {
                val activity = mActivity as? SlitteActivity
                if (activity != null) {
                    val chaynsWebView = activity.chaynsCodesWebView?.chaynsWebView as? IChaynsWebView
                    if (chaynsWebView != null) {
                        DocumentScannerActivity.launchWithUpload(activity, chaynsWebView, true, null, null)
                    }
                }
            }
            ChaynsCodeType.UNITYMODEL.value -> if (!TextUtils.isEmpty(chaynsCode.unityModel)) {
                val activity = mActivity as? BaseFragmentActivity
                if (activity != null) {
                    // The model payload is parsed into ShowUnityModelCall. A positionType of 1
                    // launches ChaynsUnityPlayerActivity with the GPS position; any other value
                    // launches ImageTrackingFragment. models, positionType and the matching
                    // position data are asserted non-null.
                    val call = Gson().fromJson(chaynsCode.unityModel!!, ShowUnityModelCall::class.java)
                    if (call.positionType == 1) {
                        ChaynsUnityPlayerActivity.launch(
                            activity,
                            call.models!!,
                            call.positionType!!,
                            call.gpsPosition!!,
                            call.useDebug,
                            call.gestureSettings
                        )
                    } else {
                        ImageTrackingFragment.launch(
                            activity,
                            call.models!!,
                            call.positionType!!,
                            call.imageTracking!!,
                            call.useDebug,
                            call.gestureSettings
                        )
                    }
                }
            } else {
                Log.e(TAG, "Received unity model call without data", LogData().add("code", chaynsCode.code))
            }
            else -> SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
        }
        sendCodeTrackingEntry(chaynsCode)
    }

    /**
     * Swaps the camera views for a QrScannerErrorNoPermission view at index 0 of rlScannerContent
     * when permission is missing, and back when it is granted. Each branch acts only when the
     * R.id.llNoPermission lookup agrees, so repeated calls with the same value change nothing.
     */
    private fun showErrorNoPermission(permission: Boolean) {
        val view = mMainLayout.findViewById<View>(R.id.llNoPermission)
        if (!permission) {
            if (view == null) {
                rlCameraOverlay.visibility = View.GONE
                flCameraPreview.visibility = View.GONE
                mainLayoutBackground.visibility = View.GONE
                llErrorNoPermission = QrScannerErrorNoPermission(mActivity, null).apply {
                    setLLBackgroundColor(slidingColor)
                }
                rlScannerContent.addView(llErrorNoPermission, 0)
            }
        } else if (view != null) {
            rlCameraOverlay.visibility = View.VISIBLE
            flCameraPreview.visibility = View.VISIBLE
            mainLayoutBackground.visibility = View.VISIBLE
            qrIcon.visibility = View.VISIBLE
            rlScannerContent.removeView(llErrorNoPermission)
            llErrorNoPermission = null
        }
    }

    /**
     * Vibrates once for 200 ms. From API 26 it uses the default amplitude with alarm usage
     * attributes; before that it uses a pattern of no delay and 200 ms on, not repeated (-1).
     * Failures are only printed.
     */
    private fun vibrate() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val effect = VibrationEffect.createOneShot(200, VibrationEffect.DEFAULT_AMPLITUDE)
                vibrator.vibrate(effect, AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM).build())
            } else {
                val pattern = longArrayOf(0, 200)
                vibrator.vibrate(pattern, -1)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        }
    }

    /**
     * Check if the code has a WebDialog attached to it
     */
    private fun codeOpensDialog(chaynsCode: ChaynsCode) =
        if (chaynsCode.type == ChaynsCodeType.REQUEST.value) {
            // A REQUEST code opens a dialog only with a non-blank messageBefore; the other listed
            // types always do.
            !(chaynsCode.messageBefore == null || chaynsCode.messageBefore.isBlank())
        } else chaynsCode.type == ChaynsCodeType.PERSON.value ||
                chaynsCode.type == ChaynsCodeType.FIXEDTRANSACTION.value ||
                chaynsCode.type == ChaynsCodeType.SHOPORTRANSACTION.value ||
                chaynsCode.type == ChaynsCodeType.SENDMONEYTOLOCATION.value ||
                chaynsCode.type == ChaynsCodeType.DIALOGIFRAME.value ||
                chaynsCode.type == ChaynsCodeType.DIALOGIFRAMEWITHTAPPFALLBACK.value

    /**
     * Decides whether a resolved code runs now or waits for a click, and closes an open panel
     * first. In collapsed permanent mode, the code is parked when a web dialog is shown, or when a
     * non-sticky location page is shown and the code opens no dialog of its own. A code that
     * already belongs to the shown dialog or location page is dropped. forceWeb codes go to the
     * activity as a raw result, and REQUEST codes go through a question or preparePostRequest. All
     * other codes go through executeQrCode.
     */
    @Suppress("NestedBlockDepth", "ComplexMethod")
    private fun handleChaynsCode(result: Intent, chaynsCode: ChaynsCode) {
        // True for any panel state other than COLLAPSED, not only for EXPANDED.
        val isChaynsFragment = mParentView.panelState != PanelState.COLLAPSED
        if (isChaynsFragment) {
            SlitteActivity.instance?.closeSlidingQRScanner()
        }
        var shouldHandleInPermanentMode = false
        val chaynsLocationFragment = SlitteActivity.instance?.navigationManager?.getChaynsLocationFragment()
        // in collapsed permanent mode the code is only offered and executed after a click
        if (mParentView.panelState == PanelState.COLLAPSED &&
            toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value
        ) {
            shouldHandleInPermanentMode =
                (
                    WebDialogWrapper.getInstance()?.isWebDialogShown == true
                ) ||
                (
                    chaynsLocationFragment?.isShown == true && chaynsLocationFragment?.isStickyLocation == false &&
                        !codeOpensDialog(chaynsCode)
                    )
        }
        if (mParentView.panelState == PanelState.COLLAPSED &&
            toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value
        ) {
            if (WebDialogWrapper.getInstance()?.isWebDialogShown == true &&
                WebDialogWrapper.getInstance()?.hasQrCode(chaynsCode.code) == true
            ) {
                return
            }
            if (chaynsLocationFragment != null && chaynsLocationFragment.isShown &&
                chaynsCode.code == chaynsLocationFragment.fragmentQrCode
            ) {
                return
            }
        }
        if (SlitteActivity.instance == null) {
            return
        }
        SlitteActivity.instance?.lastVisitedUrl = null
        if (chaynsCode.forceWeb) {
            if (!shouldHandleInPermanentMode) {
                (mActivity as SlitteActivity).sendQRScannerResult(
                    result,
                    chaynsCode.code
                )
                if (scannerMode == ScannerMode.PERMANENT) {
                    vibrate()
                }
            } else {
                // The parked action runs only when executeQrCodeCallback later passes true; it
                // then marks the click and sends the raw result.
                qrCodeCallback = Callback { b ->
                    if (b) {
                        isPermanentClicked = true
                        com.renrivo.javaLogger.Log.i(
                            "HandleQR",
                            "Permanent click",
                            LogData().add("code", chaynsCode.code)
                        )
                        SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
                    }
                }
                // Posting moves the waiting pulse onto the main thread, whichever thread
                // handleChaynsCode runs on.
                Handler(Looper.getMainLooper())
                    .post { animateResizeDragView(true) }
            }
            sendCodeTrackingEntry(chaynsCode)
            return
        }
        when (chaynsCode.type) {
            ChaynsCodeType.REQUEST.value -> if (!TextUtils.isEmpty(
                    chaynsCode.messageBefore
                )
            ) {
                // In permanent mode over a shown web dialog, a REQUEST code with a message is
                // parked and, on click, sent as a raw result. Otherwise the message is asked as a
                // yes/no question, and only a yes prepares the request.
                val showSuccessDialog =
                    shouldHandleInPermanentMode && WebDialogWrapper.getInstance() != null &&
                        WebDialogWrapper.getInstance()!!.isWebDialogShown
                if (showSuccessDialog) {
                    if (TextUtils.isEmpty(chaynsCode.description)) {
                        val success = mActivity.resources.getString(R.string.success_qr_code_toast)
                        chaynsCode.description = success
                    }
                    qrCodeCallback = Callback { b ->
                        if (b) {
                            isPermanentClicked = true
                            com.renrivo.javaLogger.Log.i(
                                TAG,
                                "Permanent click",
                                LogData().add("code", chaynsCode.code)
                            )
                            SlitteActivity.instance?.sendQRScannerResult(result, chaynsCode.code)
                        }
                    }
                    Handler(Looper.getMainLooper()).post { animateResizeDragView(true) }
                } else {
                    val messageBefore = chaynsCode.messageBefore
                    if (messageBefore != null) {
                        WebDialogUtil.createConfirmWebDialog(
                            mActivity,
                            "",
                            messageBefore,
                            mActivity.resources.getString(R.string.yes),
                            mActivity.resources.getString(R.string.no),
                            object : OnConfirmDialogResultCallback {
                                override fun onResult(confirmed: Boolean) {
                                    if (confirmed) {
                                        preparePostRequest(result, chaynsCode)
                                    }
                                }
                            },
                            chaynsCode.code
                        )
                    }
                    // Permanent mode vibrates as soon as the question is shown, whatever the
                    // answer will be.
                    if (scannerMode == ScannerMode.PERMANENT) {
                        vibrate()
                    }
                }
            } else {
                // A REQUEST code without a message needs no question: it is either parked or its
                // request is prepared at once.
                if (shouldHandleInPermanentMode) {
                    qrCodeCallback = Callback { b ->
                        if (b) {
                            isPermanentClicked = true
                            com.renrivo.javaLogger.Log.i(
                                TAG,
                                "Permanent click",
                                LogData().add("code", chaynsCode.code)
                            )
                            executeQrCode(result, chaynsCode)
                        }
                    }
                    mActivity.runOnUiThread { animateResizeDragView(true) }
                } else {
                    preparePostRequest(result, chaynsCode)
                    if (scannerMode == ScannerMode.PERMANENT) {
                        vibrate()
                    }
                }
            }
            else -> if (!shouldHandleInPermanentMode) {
                executeQrCode(result, chaynsCode)
                if (scannerMode == ScannerMode.PERMANENT) {
                    vibrate()
                }
            } else {
                // A parked code gets the success text as its description when it has none.
                if (TextUtils.isEmpty(chaynsCode.description)) {
                    val success = mActivity.resources.getString(R.string.success_qr_code_toast)
                    chaynsCode.description = success
                }
                qrCodeCallback = Callback { b ->
                    if (b) {
                        isPermanentClicked = true
                        com.renrivo.javaLogger.Log.i(
                            "HandleQR",
                            "Permanent click",
                            LogData().add("code", chaynsCode.code)
                        )
                        executeQrCode(result, chaynsCode)
                    }
                }
                mActivity.runOnUiThread { animateResizeDragView(true) }
            }
        }
    }

    // Before sending current token to a chaynsCode with another siteId you must request a location access token with the current access token
    private fun preparePostRequest(result: Intent, chaynsCode: ChaynsCode) {
        // A code of this app's own site uses the current token directly. For any other site,
        // including a null site id, a location access token is fetched first, and the request is
        // sent only if a token arrives.
        val siteId = chaynsCode.siteId
        val currentToken = LoginManager.instance.currentToken
        if (siteId != null && siteId.equals(SlitteApp.siteID, ignoreCase = true)) {
            sendPostRequest(result, chaynsCode, currentToken)
        } else {
            getLocationAccessToken(siteId, Callback { locationAccessToken ->
                if (locationAccessToken != null) {
                    sendPostRequest(result, chaynsCode, locationAccessToken)
                }
            })
        }
    }

    /**
     * Cancels any earlier token request still running on this client, so only the latest code's
     * token is delivered.
     */
    private fun getLocationAccessToken(siteId: String?, locationAccessTokenCallback: Callback<String>) {
        mLocationAccessTokenClient.dispatcher.cancelAll()
        // The site id is quoted so that it cannot change the structure of the JSON body
        val bodyString = "{\"siteId\":" + JSONObject.quote(siteId.toString()) + "}"
        val body = bodyString.toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder().url(ServerSetting.url("https://auth.chayns.net/v2/token"))
                .header("Authorization", "Bearer " + LoginManager.instance.currentToken)
                .header("Content-Type", "application/json")
                .post(body)
                .build()
        mLocationAccessTokenClient.newCall(request).enqueue(locationAccessTokenCallback(locationAccessTokenCallback))
    }

    /**
     * Posts the code's requestBody, or an empty body, to its requestUrl with the given token;
     * codes without a URL send nothing. A network failure falls back to the raw scan result. A 200
     * reply goes to handlePostResponse, possibly parked in collapsed permanent mode over a web
     * dialog, and any other status shows the code's failure message.
     */
    private fun sendPostRequest(result: Intent, chaynsCode: ChaynsCode, locationAccessToken: String?) {
        // A new client per request, so the cancelAll calls on the shared clients never cancel it.
        val client = OkHttpClient()
        val requestContent = chaynsCode.requestBody
        if (TextUtils.isEmpty(chaynsCode.requestUrl)) {
            return
        }

        // Codes without content send an empty body with no media type.
        val body = if (requestContent != null) requestContent.toRequestBody("application/json; charset=utf-8".toMediaType()) else RequestBody.create(null, ByteArray(0))
        // The post() call that follows replaces head(), so the request is a POST. The ?: return
        // inside url leaves the method if requestUrl has become null after the check.
        val request = Request.Builder()
                .header("Authorization", "Bearer $locationAccessToken")
                .header("User-Agent", SlitteApp.userAgent)
                .url(ServerSetting.url(chaynsCode.requestUrl ?: return))
                .head().post(body).build()
        client.newCall(request).enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w(TAG, e, "sendPostRequest onFailure")
                (mActivity as SlitteActivity).sendQRScannerResult(result, chaynsCode.code)
            }

            override fun onResponse(call: Call, response: Response) {
                Log.d(TAG, "sendPostRequest onResponse")
                // Stores the status, so showConfirmWebDialog later picks the success or failure
                // message.
                chaynsCode.responseCode = response.code
                if (response.code == 200) {
                    val nativeHandlingInPermanentMode = mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED && toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value
                    val isWebDialogShown = WebDialogWrapper.getInstance()?.isWebDialogShown ?: false
                    if (nativeHandlingInPermanentMode && WebDialogWrapper.getInstance() != null && isWebDialogShown) { // native QR Code handling in permanent-mode
                        // A null or non-blank messageBefore parks the reply until a click; only a
                        // blank one is handled at once, with a vibration in permanent mode.
                        if (chaynsCode.messageBefore == null || !chaynsCode.messageBefore!!.isBlank()) {
                            if (TextUtils.isEmpty(chaynsCode.description)) {
                                chaynsCode.description = mActivity.resources
                                        .getString(R.string.success_qr_code_toast)
                            }
                            // The body is read here, on the callback thread, because a response
                            // body can be read only once and the parked action runs later. A read
                            // error leaves bodyString null.
                            val bodyString = if (response.body != null) Gson().let {
                                try {
                                    response.body?.string()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            } else null

                            qrCodeCallback = Callback { accept ->
                                if (accept) {
                                    isPermanentClicked = true
                                    Log.i("HandleQR", "Permanent click", LogData().add("code", chaynsCode.code))
                                    handlePostResponse(bodyString, chaynsCode, result)
                                }
                            }

                            Handler(Looper.getMainLooper()).post { animateResizeDragView(true) }
                        } else {
                            val bodyString = if (response.body != null) Gson().let {
                                try {
                                    response.body?.string()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            } else null

                            handlePostResponse(bodyString, chaynsCode, result)
                            if (scannerMode == ScannerMode.PERMANENT) {
                                vibrate()
                            }
                        }
                    } else {
                        val bodyString = if (response.body != null) Gson().let {
                            try {
                                response.body?.string()
                            } catch (e: Exception) {
                                e.printStackTrace()
                                null
                            }
                        } else null

                        handlePostResponse(bodyString, chaynsCode, result)
                    }
                } else {
                    showConfirmWebDialog(chaynsCode)
                    // Closing releases the connection, because the body is not read on this path.
                    response.close()
                }
            }
        })
    }

    /**
     * Interprets the reply to a request code. A null body, or a non-empty body without '{', shows
     * the success or failure message. An empty body parses to null and goes straight to tracking.
     * The chaynsccAction of a JSON reply is checked in order: a location with a site id, a dialog
     * iframe config, a confirm text, then a URL for a custom tab; with none of these, the raw
     * result goes to the activity. JSON without the action, or a parse error, shows the message.
     */
    private fun handlePostResponse(body: String?, chaynsCode: ChaynsCode, result: Intent) {
        if (body == null) {
            Log.i("ExecuteQR", "Execute in app")
            showConfirmWebDialog(chaynsCode)
        } else {
            val gson = Gson()
            try {
                val trimmedBody = body.trim { it <= ' ' }
                if (!TextUtils.isEmpty(trimmedBody) && !trimmedBody.contains("{")) {
                    Log.i("ExecuteQR", "Execute in app")
                    showConfirmWebDialog(chaynsCode)
                    return
                }
                val response = gson.fromJson(trimmedBody, ChaynsCCActionResponse::class.java)
                if (response != null && response.chaynsccAction != null) {
                    if (response.chaynsccAction!!.locationInfo != null && !TextUtils.isEmpty(response.chaynsccAction!!.locationInfo!!.siteId)) {
                        val siteType = response.chaynsccAction!!.locationInfo!!.siteId
                        val tappId = response.chaynsccAction!!.tappId
                        val additionalParameters = response.chaynsccAction!!.urlParameter
                        // A location on this app's own site selects the Tapp in place. Any other
                        // site gets a new site view, built from a bundle with the Tapp address,
                        // title, colour, colour mode and the scanned code.
                        if (siteType != null && siteType.equals(SlitteApp.siteID, ignoreCase = true)) {
                            Log.i("ExecuteQR", "Execute in app")
                            (mActivity as SlitteActivity).onSelectTabEvent(OnSelectTapEvent(tappId, additionalParameters, OnSelectTapEvent.TapEventType.TAPPID, false, false, false))
                        } else {
                            Log.i("ExecuteQR", "Execute in app")
                            val newLocationData = Bundle()
                            val siteURLIntern = "https://chayns.net/$siteType/tapp/index/$tappId"
                            newLocationData.putString("INTENT_EXTRA_URL_EXTERN", siteURLIntern)
                            newLocationData.putString("TAPP_ID_URL", siteURLIntern + "/tapp/" + tappId)
                            newLocationData.putString("TAPP_ID", tappId.toString())
                            newLocationData.putString("TAPP_ADDITIONAL_PARAM", response.chaynsccAction!!.urlParameter)
                            newLocationData.putBoolean("INTENT_LOGIN", true)
                            newLocationData.putBoolean("BUNDLE_FORCE_SELECT_LOCATION", true)
                            newLocationData.putString("INTENT_EXTRA_TITLE", response.chaynsccAction!!.locationInfo!!.locationName)
                            if (!TextUtils.isEmpty(response.chaynsccAction!!.locationInfo!!.color)) {
                                var mainColor = response.chaynsccAction!!.locationInfo!!.color
                                // A colour without '#' gets one prepended; for example, "ff0000"
                                // becomes "#ff0000".
                                if (mainColor != null && !mainColor.contains("#")) {
                                    mainColor = "#$mainColor"
                                }
                                newLocationData.putString("INTENT_MAIN_COLOR", mainColor)
                            }
                            newLocationData.putString("INTENT_COLOR_MODE", response.chaynsccAction!!.locationInfo!!.colorMode.toString())
                            newLocationData.putString("INTENT_SITEID", siteType)
                            newLocationData.putString("SITE_TAPP_QRCODE", chaynsCode.code)
                            SlitteActivity.instance!!.createChaynsSiteView(newLocationData)
                        }
                    } else if (response.chaynsccAction!!.dialogIFrameConfig != null) {
                        Log.i("ExecuteQR", "Execute in app")
                        // create dialog
                        val jsonObject = JSONObject(response.chaynsccAction!!.dialogIFrameConfig!!)
                        WebDialogUtil.createWebDialogJson(mActivity, jsonObject, null, chaynsCode.code)
                    } else if (!TextUtils.isEmpty(response.chaynsccAction!!.dialog)) {
                        Log.i("ExecuteQR", "Execute in app")
                        // show form-post dialog
                        WebDialogUtil.createConfirmWebDialog(mActivity, "", response.chaynsccAction!!.dialog!!, mActivity.resources
                                .getString(R.string.ok), null, handlePostResponseCallback(), chaynsCode.code)
                    } else if (!TextUtils.isEmpty(response.chaynsccAction!!.url)) {
                        Log.i("ExecuteQR", "Execute in app")
                        // Open URL in custom tab or browser
                        SlitteApp.openCustomTabIntent(mActivity, false, response.chaynsccAction!!.url)
                    } else {
                        // Legacy execution of scaned code in webview
                        (mActivity as SlitteActivity).sendQRScannerResult(result, chaynsCode.code)
                        return
                    }
                } else if (response != null) {
                    Log.i("ExecuteQR", "Execute in app")
                    showConfirmWebDialog(chaynsCode)
                    return
                }
            } catch (e: Exception) {
                Log.e(TAG, e, "Error parsing response body")
                Log.i("ExecuteQR", "Execute in app")
                showConfirmWebDialog(chaynsCode)
            }
        }
        // send codeTrackingId to server
        sendCodeTrackingEntry(chaynsCode)
    }

    // Shows the success message, or the failure message if the request did not answer with 200
    private fun showConfirmWebDialog(chaynsCode: ChaynsCode?) {
        var message = chaynsCode?.messageSuccess
        if (chaynsCode?.responseCode != 200) {
            message = chaynsCode?.messageFailure
        }
        // An empty message opens no dialog, so its reset callback does not run either.
        if (!TextUtils.isEmpty(message)) {
            assert(message != null)
            WebDialogUtil.createConfirmWebDialog(mActivity, "", message!!, mActivity.resources
                    .getString(R.string.ok), null, showConfirmWebDialogCallback(), chaynsCode?.code)
        }
    }

    /**
     * Hands the "token" of the auth reply to the callback. A failed request or a reply without a
     * token calls nothing, so the code's request is not sent.
     */
    private fun locationAccessTokenCallback(callback: Callback<String>) = object : okhttp3.Callback {
        override fun onFailure(call: Call, e: IOException) {
            Log.w(TAG, e, "getLocationAccessToken onFailure")
        }

        override fun onResponse(call: Call, response: Response) {
            // A missing or unparsable body yields an empty token, which the check below treats as
            // no token.
            val token = try {
                JSONObject(response.body?.string() ?: "").optString("token")
            } catch (e: Exception) {
                Log.w(TAG, e, "getLocationAccessToken failed to parse")
                ""
            }
            if (response.code == 200 && token.isNotEmpty()) {
                callback.callback(token)
            }
        }
    }

    /**
     * Closing the reply dialog of a request code ends the wait for its execution.
     */
    private fun handlePostResponseCallback() = object : OnConfirmDialogResultCallback {
        override fun onResult(confirmed: Boolean) {
            resetWaitAnimation()
        }
    }

    /**
     * Closing the success or failure dialog ends the wait for the code's execution.
     */
    private fun showConfirmWebDialogCallback() = object : OnConfirmDialogResultCallback {
        override fun onResult(confirmed: Boolean) {
            resetWaitAnimation()
        }
    }

    /**
     * Only logs the outcome; any status from 200 to 299 counts as success.
     */
    private inner class SendCodeTrackingCallback : HttpCallback() {
        override fun onResponse(response: Response) {
            try {
                val responseCode = response.code
                if (responseCode >= 200 && responseCode <= 299) {
                    Log.d(TAG, "Got success response $responseCode")
                } else {
                    Log.e(TAG, "Got unsuccessful response $responseCode")
                }
            } catch (ex: Exception) {
                Log.e(TAG, ex, "Exception in sendCodeTrackingEntry")
            }
        }

        override fun onFailure(call: Call, e: IOException) {
            Log.e(TAG, e, "Failed to send code pressed event")
        }
    }

    /**
     * Posts a JSON tracking entry for SITE, TAPP, REQUEST and both DIALOGIFRAME types (values 1,
     * 2, 4, 11 and 12). The target is the code's personId or, when that is empty and location info
     * exists, the site id with the location name. A missing target is logged, but the entry is
     * still sent.
     */
    private fun sendCodeTrackingEntry(chaynsCode: ChaynsCode?) {
        if (chaynsCode != null) {
            // only these code types are tracked
            when (chaynsCode.type) {
                1, 2, 4, 11, 12 -> {
                }
                else ->                    // no combination for tracking
                    return
            }
            try {
                val client: OkHttpClient = OkHttpClient()
                var targetID = chaynsCode.personId
                var targetName: String? = null
                if (TextUtils.isEmpty(targetID) && chaynsCode.locationInfo != null) {
                    targetID = chaynsCode.siteId
                    targetName = chaynsCode.locationInfo!!.locationName
                }
                if (TextUtils.isEmpty(targetID)) {
                    Log.e(TAG, "QR Code " + chaynsCode.code + " does not has targetId")
                }
                // The name is escaped and wrapped in quotes here, so a missing name is written as
                // a bare JSON null. targetName is escaped before it is placed between quotes.
                val name: String? = if (chaynsCode.getName() != null) ("\""
                        + JSONValue.escape(chaynsCode.getName()) + "\"") else null
                if (targetName != null) targetName = JSONValue.escape(targetName)
                // For example, a SITE code without personId yields codeType 1, with the site id as
                // targetId and the location name as targetName.
                val payload: String = " {\n" +
                        "                    \"code\": \"" + chaynsCode.code + "\",\n" +
                        "                    \"codeType\": " + chaynsCode.type + ",\n" +
                        "                    \"name\": " + name + ",\n" +
                        "                    \"targetId\": \"" + targetID + "\",\n" +
                        "                    \"targetName\": \"" + targetName + "\"\n" +
                        "                    } "

                val body: RequestBody = payload.toRequestBody("application/json; charset=utf-8".toMediaType())
                val request: Request = Request.Builder()
                        .url(ServerSetting.url("https://webapi.example/ChaynsCodeAdministration/v1.0/tracking"))
                        .header("User-Agent", SlitteApp.userAgent)
                        .header("Authorization", "Bearer " + LoginManager.instance.currentToken)
                        .header("Accept", "application/json")
                        .post(body)
                        .build()

                client.newCall(request).enqueue(SendCodeTrackingCallback())
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e(TAG, ex, "sendCodeTracking exception")
            }
        }
    }

    /**
     * Leaves the waiting state on the UI thread, so network and dialog callbacks can call it from
     * any thread.
     */
    private fun resetWaitAnimation() {
        mActivity.runOnUiThread(Runnable { animateResizeDragView(false) })
    }

    /**
     * Scales the drag view's height from its bottom edge: full height when big, 70% otherwise. The
     * width is left unchanged.
     */
    fun resizeDragView(isBig: Boolean) {
        if (vTouchDrag != null) {
            val params =
                    vTouchDrag!!.layoutParams as RelativeLayout.LayoutParams
            vTouchDrag!!.pivotY = params.height.toFloat()
            if (isBig) {
                vTouchDrag!!.scaleY = 1f
            } else {
                vTouchDrag!!.scaleY = 0.7f
            }
        }
    }

    /**
     * Ignored while the transparency scanner's camera runs. Otherwise the panel handles the click
     * in a 0 ms post, on the next pass of the main loop.
     */
    private fun llHandle_OnClick(View: View) {
        if (TransparencyBarcodeScannerDialog.instance?.isCameraStarted == true) {
            return
        }
        Handler(Looper.getMainLooper()).postDelayed({ mParentView.handleClick() }, 0)
    }

    /**
     * Always returns false, so the view still processes the touch itself. A release more than 100
     * px below the press moves SEARCH to EXPANDED and EXPANDED to COLLAPSED; other states stay as
     * they are.
     */
    private fun llHandle_OnTouch(View: View, event: MotionEvent): Boolean {
        if (TransparencyBarcodeScannerDialog.instance?.isCameraStarted == true) {
            return false
        }
        val action: Int = event.action
        val eventY = event.y
        // delta is measured from the last ACTION_DOWN, and mInitialMotionY is reset to 0 on
        // release.
        val delta: Float = eventY - mInitialMotionY
        return when (action) {
            MotionEvent.ACTION_DOWN -> {
                mInitialMotionY = eventY
                false
            }
            MotionEvent.ACTION_MOVE -> {
                false
            }
            MotionEvent.ACTION_UP -> {
                if (delta > 100) {
                    if (mParentView.panelState == SlidingUpPanelLayout.PanelState.SEARCH) {
                        mParentView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
                    } else if (mParentView.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                        mParentView.panelState = SlidingUpPanelLayout.PanelState.COLLAPSED
                    }
                }
                mInitialMotionY = 0f
                false
            }
            else -> {
                false
            }
        }
    }

    /**
     * Changes the torch only when permission is known to be granted, a bound camera has a flash
     * unit and the requested state differs from mIsFlashActive. The flag is set without waiting
     * for enableTorch's result.
     */
    private fun turnFlash(on: Boolean) {
        try {
            if (hasCameraPermission != true) {
                return
            }
            if (cameraX != null && cameraX!!.getCameraInfo().hasFlashUnit()) {
                if (!on) {
                    if (mIsFlashActive) {
                        cameraControl?.enableTorch(false)
                        mIsFlashActive = false
                    }
                } else {
                    if (!mIsFlashActive) {
                        cameraControl?.enableTorch(true)
                        mIsFlashActive = true
                    }
                }
            }
        } catch (ex: Exception) {
            Log.e(TAG, ex, "Failed to toggle flash")
        }
    }

    /**
     * A tap on the scanner content expands the panel, unless a code waits for execution, and hides
     * the keyboard 200 ms later.
     */
    private fun mainLayoutQR_OnClick(View: View) {
        if (isWaitingExecution) return
        mParentView.panelState = SlidingUpPanelLayout.PanelState.EXPANDED
        Handler(Looper.getMainLooper()).postDelayed({ imm.hideSoftInputFromWindow(View.getWindowToken(), 0) }, 200)
    }

    /**
     * Turns a raw value into a result Intent and routes it; a null value becomes empty, and the
     * app is brought to the foreground if needed. In collapsed permanent mode over a web dialog or
     * non-sticky location page, the value is remembered as permanentClickCode; otherwise the kind
     * of scan is logged. Values matching the code domain or one of the listed query patterns are
     * resolved through checkCode, unless the activity has a web view callback. All other values,
     * and failed lookups, go to handleScanResult.
     */
    fun setScanResult(rawResult: String?) {
        val originalRawResult = rawResult
        var rawResult = rawResult
        if (rawResult == null) {
            rawResult = ""
        }

        if (!SlitteApp.isAppForeground) {
            //if needed, slitte and all components will be created and started
            val launchIntent = mActivity.getPackageManager().getLaunchIntentForPackage(mActivity.getPackageName())
            mActivity.startActivity(launchIntent)
        }

        val slitteInstance: SlitteActivity? = SlitteActivity.instance
        val navManager: BaseNavigationManager? = slitteInstance?.navigationManager
        val locationFragment: ChaynsLocationFragment? = navManager?.getChaynsLocationFragment()
        var isUnhandledWebDialogPermanentClick = false
        if (mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED
                && toggleSwitch.checkedPosition == ScannerMode.PERMANENT.value) {
            // Marks scans that are going to be parked for a click instead of run.
            isUnhandledWebDialogPermanentClick = if (WebDialogWrapper.getInstance()?.isWebDialogShown == true) {
                true
            } else locationFragment != null && locationFragment.isShown && !locationFragment.isStickyLocation
        }
        // Cleared for every new scan, so a click counts only for the code it belongs to.
        isPermanentClicked = false
        if (!isUnhandledWebDialogPermanentClick) {
            permanentClickCode = null
            if (scannerMode != ScannerMode.PERMANENT && mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                Log.e("HandleQR", "MagicQR scan. This should not be possible!")
            } else if (scannerMode == ScannerMode.PERMANENT && mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                Log.i("HandleQR", "Permanent scan")
            } else {
                Log.i("HandleQR", "Open Scanner")
            }
        } else {
            permanentClickCode = originalRawResult
        }
        Log.v(TAG, "SetScanResult", LogData().add("rawResult", rawResult))
        val intentQR: Intent
        val Res = Bundle()
        // The result extras hold the raw value and the last known geoLocation, which can be null.
        Res.putString("INTENT_QR_CODE_RESULT", rawResult)
        Res.putSerializable("INTENT_QR_GEO_LATITUDE", geoLocation as Serializable?)
        intentQR = Intent()
        intentQR.putExtras(Res)

        // the code is the last path segment of the scanned value
        val code = rawResult.substring(rawResult.lastIndexOf("/") + 1)

        // The text after the last '/' is the code; for example, a value ending in "/abc" gives
        // "abc", and a value without '/' is kept whole because lastIndexOf returns -1.
        mActivity.setResult(QRScannerDialog.REQUEST_IMAGE_CAPTURE, intentQR)
        // When isChaynsApp is set, a value on the code domain also starts a report of nearby BLE
        // devices for that code.
        if (SlitteApp.isChaynsApp) {
            if (rawResult.lowercase(Locale.getDefault()).contains("chayns.cc")) {
                var slittecode: String
                // A value with a c= parameter uses the text after the last "c=" in its query. For
                // example, "...?x=1&c=AB12" gives "AB12"; without it, the path code is used.
                if (rawResult.lowercase(Locale.ROOT).contains("c=")) {
                    slittecode = rawResult.substring(rawResult.lastIndexOf("?") + 1)
                    val cIndex = slittecode.lastIndexOf("c=") + 2
                    slittecode = slittecode.substring(cIndex)
                    scanBleDevicesForQrCode(slittecode)
                } else {
                    scanBleDevicesForQrCode(code)
                }

            }
        }
        if (rawResult.lowercase(Locale.getDefault()).contains("chayns.cc") || rawResult.lowercase(Locale.getDefault()).contains("gutschein?c=") || rawResult.lowercase(Locale.getDefault()).contains("voucher?c=") || rawResult.lowercase(Locale.getDefault()).contains("gutscheine?c=")) {
            if (!SlitteActivity.instance!!.isChaynsWebViewCallback()) {
                // A 200 reply with a body is parsed as a ChaynsCode, given the success toast text
                // as its description and passed to handleChaynsCode. Other replies and parse
                // errors fall back to handleScanResult with the path code.
                checkCode(code, object : HttpCallback() {
                    override fun onResponse(response: Response) {
                        try {
                            val chaynsCode = ChaynsCode()
                            chaynsCode.responseCode = response.code
                            if (response.code == 200) {
                                if (response.body != null) {
                                    val s = response.body!!.string()
                                    val newResponse = Gson().fromJson(s.trim { it <= ' ' }, ChaynsCode::class.java)
                                    val toastMessage = mActivity.resources.getString(R.string.success_qr_code_toast)
                                    newResponse.description = toastMessage
                                    handleChaynsCode(intentQR, newResponse)
                                } else {
                                    handleScanResult(intentQR, code)
                                }
                            } else {
                                handleScanResult(intentQR, code)
                            }
                        } catch (ex: Exception) {
                            Log.w(TAG, ex, "Unhandled error while processing code response")
                            handleScanResult(intentQR, code)
                        }
                    }

                    // On a network failure the user sees an error dialog, and the code still goes
                    // through handleScanResult on the main thread.
                    override fun onFailure(call: Call, e: IOException) {
                        val activity: Activity = mActivity
                        activity.runOnUiThread(Runnable {
                            val builder: NativeDialog.Builder = NativeDialog.Builder(activity)
                                    .setMessage(activity.resources.getString(R.string.chayns_codesWebview_error_resolveError) + " " + activity.resources.getString(R.string.chayns_codesWebview_error_networkExtra))
                            builder.addButton(activity.resources.getString(R.string.chayns_codesWebview_error_ok)) { }
                                    .build()
                                    .show()
                        })
                        Log.e(TAG, e, "Error sending the calling code")
                        val mainHandler = Handler(Looper.getMainLooper())
                        val myRunnable = Runnable {
                            handleScanResult(intentQR, code)
                        }
                        mainHandler.post(myRunnable)
                    }
                })
            } else {
                handleScanResult(intentQR, code)
            }
        } else {
            handleScanResult(intentQR, code)
        }
    }

    /**
     * Reports nearby BLE devices for a scanned code, and only with location permission, GPS
     * enabled and Bluetooth on. A first run without a stored device id only creates the id and
     * returns, so reports start with the next scan. A report holds the device id, OS and SDK
     * level, an optional last GPS position, the local time with its offset and the devices found;
     * an empty device list sends nothing.
     */
    private fun scanBleDevicesForQrCode(code: String) {
        // Abort if permissions or features are missing
        if (PermissionManager.PERMISSIONS.LOCATION.hasPermission() &&
            DeviceManager.getDeviceState(mActivity, LocationManager.GPS_PROVIDER) ==
            GetAccessStateCall.DeviceStatus.ENABLED &&
            BluetoothManager.getInstance().isBluetoothEnabled
        ) {
            // Get UUID
            val uniqueDeviceId = Preferences.getPreference(
                SlitteApp.appContext,
                PREF_BLE_SCAN_UNIQUE_DEVICE_ID, null
            )
            if (uniqueDeviceId == null) {
                Log.e(
                    TAG,
                    "ScanBleDevicesForQrCode. Missing uniqueDeviceId. Create new one!"
                )
                Preferences.setPreference(
                    SlitteApp.appContext, PREF_BLE_SCAN_UNIQUE_DEVICE_ID,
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
            if (longitude != null && latitude != null) {
                position = Blescan.GeoPoint.newBuilder()
                    .setLatitude(latitude)
                    .setLongitude(longitude)
                    .build()
            }

            // Get ProtoDateTimeOffset
            val timestamp = System.currentTimeMillis()
            // getOffset returns milliseconds, so dividing by 1000 and by 60 yields minutes; for
            // example, 3600000 ms becomes 60.0 for UTC+1.
            val offsetTz: Double = TimeZone.getDefault().getOffset(System.currentTimeMillis())
                .toDouble() / 1000 / 60
            val deviceTime = Blescan.ProtoDateTimeOffset.newBuilder()
                .setTimestamp(timestamp)
                .setOffsetMinutes(offsetTz)
                .build()


            BleManager(mActivity).scanAllBleDevices { devices: List<Blescan.NearbyDevice?>? ->
                devices?.let {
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

    /**
     * Posts the scan as protobuf bytes. The result is only logged, with the status and body on
     * failure.
     */
    private fun sendBleDevicesToDataDirt(scan: Blescan.Scan) {
        val requestBody: RequestBody = scan.toByteArray()
            .toRequestBody("application/protobuf".toMediaType())
        val request: Request = Request.Builder()
            .url(ServerSetting.url("https://scan-api.example/data-dirt/api/Scan"))
            .header("User-Agent", SlitteApp.userAgent)
            .header(
                "Authorization",
                "Bearer " + LoginManager.instance.currentToken
            )
            .header("Content-Type", "application/protobuf")
            .post(requestBody)
            .build()

        val call = mDataDirtClient.newCall(request)
        call.enqueue(object : okhttp3.Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.e(TAG, e, "SendBleDevicesToDataDirt. Failed due timeout")
            }

            @Throws(IOException::class)
            override fun onResponse(call: Call, response: Response) {
                val code = response.code
                // The body is read before the status check, so the failure log can include it; the
                // response is closed afterwards.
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

    /**
     * Tints qrIcon with the given colour, returns it to the inactive nav bar colour after 500 ms
     * and re-enables panel touches after 2000 ms.
     */
    private fun setQrIconColor(color: Int) {
        qrIcon.backgroundTintList = ColorStateList.valueOf(color)
        Handler(Looper.getMainLooper()).postDelayed({
            qrIcon.backgroundTintList = ColorStateList.valueOf(
                ContextCompat.getColor(
                    mActivity,
                    R.color.custom_bootom_nav_bar_inactive_light_mode
                )
            )
        }, 500L)
        Handler(Looper.getMainLooper()).postDelayed({ mParentView.setTouchEnabled(true) }, 2000L)
    }

    /**
     * Stops the camera unless in permanent mode. The raw result is then sent at once, or, in
     * collapsed permanent mode over a web dialog or non-sticky location page, parked while the
     * icon pulses and the device vibrates. SlitteActivity.instance is asserted non-null.
     */
    private fun handleScanResult(result: Intent, code: String) {
        if (scannerMode != ScannerMode.PERMANENT) {
            stopCamera()
        }
        val currentActivity = SlitteActivity.instance
        val chaynsLocationFragment = currentActivity!!.navigationManager?.getChaynsLocationFragment()

        if (mParentView.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED ||
            toggleSwitch.checkedPosition != ScannerMode.PERMANENT.value ||
            (WebDialogWrapper.getInstance()?.isWebDialogShown != true &&
                    !(chaynsLocationFragment?.isShown == true && !chaynsLocationFragment.isStickyLocation))
        ) {
            // No confirmation needed, pass the result on directly
            SlitteActivity.instance?.sendQRScannerResult(result, code)
            if (scannerMode == ScannerMode.PERMANENT) {
                vibrate()
            }
        } else {
            // Permanent scan while a dialog or location is shown: wait for the user to confirm
            qrCodeCallback = Callback<Boolean> { response ->
                if (response) {
                    isPermanentClicked = true
                    Log.i("HandleQR", "Permanent click", LogData().add("code", code))
                    val instance = SlitteActivity.instance
                    instance?.sendQRScannerResult(result, code)
                }
            }

            animateResizeDragView(true)
            vibrate()
        }
    }

    /**
     * Checks the system permission on each call, independently of the stored hasCameraPermission.
     */
    fun checkCameraPermission(): Boolean {
        val granted =
            ContextCompat.checkSelfPermission(
                mActivity,
                Manifest.permission.CAMERA
            ) == PackageManager.PERMISSION_GRANTED
        return granted
    }

    /**
     * Skips a repeated value unless forced. A change swaps the no-permission view and the camera
     * overlay together. The first call always applies, because the flag starts as null.
     */
    private fun setHasPermission(hasPermission: Boolean, force: Boolean = false) {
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
        rlCameraOverlay.visibility = visibility
    }

    /**
     * Animates the background from the previous sliding colour to the new one over the navigation
     * animation duration, tinting the no-permission view, background, fake handle, fade layer and
     * vRounded on each frame. The border and the fake handle container get the border colour at
     * once. The callback receives null on the UI thread before the animation starts.
     */
    fun setSlidingColor(slidingColor: Int, greyColor: Int, mode: ColorManager.MODE, callback: Callback<Void>?) {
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

            mainLayoutBackground.setBackgroundColor(animation.animatedValue as Int)

            if (SlitteActivity.instance != null && SlitteActivity.instance!!.fakeHandle != null) {
                SlitteActivity.instance!!.fakeHandle!!
                    .setBackgroundColor(animation.animatedValue as Int)
            }

            fadingView.setBackgroundColor(animation.animatedValue as Int)
            vRounded.setColorFilter(
                animation.animatedValue as Int,
                PorterDuff.Mode.MULTIPLY
            )
        }

        mActivity.runOnUiThread {
            callback?.callback(null)
            animator.start()

            val newColor = getBottomNavBorderColor()
            vRoundedBorder.setColorFilter(newColor, PorterDuff.Mode.MULTIPLY)
            SlitteActivity.instance?.fakeHandleContainer?.setBackgroundColor(newColor)
        }
    }

    /**
     * Filters a decoded value before setScanResult. Pending clears are cancelled first; before API
     * 29 the removal is unconditional, because hasCallbacks exists only from API 29. A repeat of
     * the last value reschedules both clears for 2000 ms later and stops, and an open web or
     * native dialog stops silently. A value seen while waiting reschedules only the waiting clear.
     * In collapsed permanent mode, only values containing the code host string go on.
     */
    private fun handleDetections(barcode: String) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || lastDetectedValueHandler.hasCallbacks(clearLastDetectionRunnable)) {
                lastDetectedValueHandler.removeCallbacks(clearLastDetectionRunnable)
            }
            val chaynsLocationFragment = mActivity.let {
                val instance = SlitteActivity.instance
                instance?.navigationManager?.getChaynsLocationFragment()
            }
            // The waiting clear is cancelled only while a non-sticky location page is shown.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q || lastDetectedValueHandler.hasCallbacks(clearWaitingRunnable)) && (chaynsLocationFragment != null && chaynsLocationFragment.isShown && !chaynsLocationFragment.isStickyLocation)) {
                lastDetectedValueHandler.removeCallbacks(
                    clearWaitingRunnable
                )
            }
            if (barcode.equals(mLastDetectedBarcodeValue, ignoreCase = true)) {
                // Already processed this code
                lastDetectedValueHandler.postDelayed(clearLastDetectionRunnable, 2000)
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000)
                return
            } else if (WebDialogWrapper.getInstance()?.isWebDialogShown == true ||
                    NativeDialog.isDialogOpen
            ) {
                return
            } else if (isWaitingExecution) {
                lastDetectedValueHandler.postDelayed(clearWaitingRunnable, 2000)
                return
            } else if (scannerMode == ScannerMode.PERMANENT
                && mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED
            ) {
                if (!barcode.contains("codes.example")) {
                    if (mParentView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED) {
                        return
                    }
                }
            }
            // The value is stored before setScanResult, so any later detection of the same value
            // counts as a repeat.
            mLastDetectedBarcodeValue = barcode
            setScanResult(barcode)
            if (scannerMode != ScannerMode.PERMANENT) {
                vibrate()
            }
            Log.d(
                TAG,
                "Barcode detected",
                LogData().add("barcode", barcode).add("lastBarcode", mLastDetectedBarcodeValue)
            )
        } catch (e: Exception) {
            Log.d(TAG, e, "Failed to handle result")
        }
    }

    fun setPermissionsAsked(permissionAsked: Boolean) {
        this.cameraPermissionAsked = permissionAsked
    }

    fun setLastDetectedBarcodeValue(mLastDetectedBarcodeValue: String?) {
        this.mLastDetectedBarcodeValue = mLastDetectedBarcodeValue
    }

    /**
     * Starts scanning, optionally as a hidden camera that stops itself, after refreshing the
     * permission state. A hidden start with permission hides the overlay unless the panel is
     * expanded and colours the handle. It schedules a stop after 4000 ms, or 5000 ms with the
     * button animation, which is skipped if permanent mode is active by then. With permission the
     * camera is bound and marked as started.
     */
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

        // A second call only re-applies the hidden-camera timing and handle colour; it does not
        // bind again.
        if (isCameraStarted) {
            return
        }

        updateCurrentLocation()

        if (hasCameraPermission == true) {
            startCameraSource(codeType, codeFormats)
            mLastDetectedBarcodeValue = ""

            if (mActivity is SlitteActivity &&
                mParentView.panelState != SlidingUpPanelLayout.PanelState.COLLAPSED
            ) {
                mActivity.setShowSlidingQRScanner(true)
            }

            isCameraStarted = true
        } else {
            // A hidden start without permission never asks. It restarts itself if the permission
            // was granted in the meantime and returns otherwise.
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

            // ASKED means the request is still open and is ignored. GRANTED binds the camera and
            // expands the panel. Any other status shows the no-permission state, sets the header
            // progress to 0 and, 400 ms later, registers this callback again for the next result.
            if (hasCameraPermission == false) {
                PermissionManager.checkCustomPermission(
                    mActivity,
                    PermissionManager.PERMISSIONS.CAMERA_SCANNER,
                    object : IValueCallback<PermissionManager.PermissionStatus> {
                        override fun callback(status: PermissionManager.PermissionStatus) {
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

    /**
     * Colours the handle card with the border colour by default, or red otherwise. The default
     * colour is applied only while the camera is stopped and permission is granted; red is always
     * applied.
     */
    private fun colorRoundedQR(defaultColor: Boolean) {
        mActivity.runOnUiThread {
            var color = ContextCompat.getColor(mActivity, R.color.custom_bootom_nav_bar_border_light_mode)
            if (!defaultColor) {
                color = ContextCompat.getColor(mActivity, R.color.badge_red)
            }
            val drawable = ContextCompat.getDrawable(mActivity, R.drawable.search_medium)!!
            drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP)

            if (defaultColor) {
                if (isCameraStarted || hasCameraPermission != true) {
                    return@runOnUiThread
                }
            }

            cvHandle.setCardBackgroundColor(color)
        }
    }

    /**
     * Posts the shutdown to the UI thread, where the handle gets the default colour first. Only
     * with permission and a started camera does it then unbind and tell the activity the scanner
     * is hidden. It also clears the activity's QR callback if asked, resets the camera, hidden,
     * flash and animation flags and restores the saved switch position. Exceptions are only
     * printed.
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

                // Setting false also disables scanning through the setter; the handle's enabled
                // state and alpha are left as they were.
                isCameraStarted = false
                hiddenCamera = false
                mIsFlashActive = false

                withQrButtonAnimation = false

                val savedSpinnerMode = Preferences.getPreference(mActivity, SCAN_MODE, 0)
                toggleSwitch.checkedPosition = savedSpinnerMode
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Animates the zoom over 500 ms toward ratio, clamped to the camera's range. The start is
     * MIN_ZOOM_RATIO when ratio is MAX_ZOOM_RATIO and MAX_ZOOM_RATIO otherwise, both clamped too.
     * For example, with a range of 1 to 8, entering ZOOM mode animates from 1.5 to 8 and leaving
     * it from 8 to 1.5. Frames reach the camera only while isCameraStarted is true.
     */
    private fun setZoomRatio(ratio: Float) {
        var currentZoom = MAX_ZOOM_RATIO
        if (ratio == MAX_ZOOM_RATIO) {
            currentZoom = MIN_ZOOM_RATIO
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

        // currentZoom holds the target value, not the animated one.
        this.currentZoom = newCurrentZoom

        val valueAnimator = ValueAnimator.ofFloat(currentZoom, newCurrentZoom)
        valueAnimator.duration = 500

        val animatorUpdateListener: AnimatorUpdateListener = object : AnimatorUpdateListener {
            override fun onAnimationUpdate(animation: ValueAnimator) {
                if (isCameraStarted) {
                    val value = animation.animatedValue as Float
                    cameraControl?.setZoomRatio(value)
                }
            }
        }

        valueAnimator.addUpdateListener(animatorUpdateListener)
        valueAnimator.start()
    }

    /**
     * Looks up a code at the lookup URL from resources, using the user's token. Cancelling every
     * call on this client first means only the most recent lookup can still answer.
     */
    private fun checkCode(code: String, cb: HttpCallback) {
        mChaynsCodeClient.dispatcher.cancelAll()
        val url =
            mActivity.resources.getString(R.string.chayns_codes_url_release) + code
        val request = Request.Builder()
            .url(ServerSetting.url(url))
            .header("User-Agent", SlitteApp.userAgent)
            .header(
                "Authorization",
                "Bearer " + LoginManager.instance.currentToken
            )
            .header("Accept", "application/json")
            .header("Content-Type", "application/json")
            .header("Connection", "Keep-Alive")
            .header("Keep-Alive", "timeout=10")
            .build()
        mChaynsCodeClient.newCall(request).enqueue(CheckCodeCallback(cb))
    }

    /**
     * Both colour helpers resolve the light or dark resource on each call, so their results follow
     * isDarkMode.
     */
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

    /**
     * White text in dark mode and black otherwise, used for the no-permission view.
     */
    private val textColor: Int
        get() = if (isDarkMode) {
            Color.WHITE
        } else {
            Color.BLACK
        }

    /**
     * Activities that are not AppCompatActivity get no observer. Each call adds a new observer
     * that forwards ON_RESUME to onResume and removes itself on ON_DESTROY, so with several
     * registered, onResume runs once per observer.
     */
    private fun registerLifeCycle() {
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

    /**
     * Acts only when isChaynsApp is set, a user is logged in and the web token has not expired. It
     * builds an image loader with an SVG decoder and requests the user's code image, which the
     * callback writes to a file and displays. currentPersonId is asserted non-null, and any
     * exception marks the image as not loaded.
     */
    fun downloadUserQrImage() {
        if (SlitteApp.isChaynsApp && LoginManager.instance.isLoggedIn) {
            try {
                if (LoginManager.instance.isWebTokenExpired()) {
                    return
                }

                val builder = ImageLoader.Builder(mActivity)
                val registryBuilder = ComponentRegistry.Builder()
                registryBuilder.add(SvgDecoder(mActivity))
                val loader = builder.componentRegistry(registryBuilder.build()).build()

                val client = OkHttpClient()
                val request: Request = Request.Builder()
                    .url(ServerSetting.url("https://webapi.vendor.example/ChaynsCodeAdministration/v1.0/ChaynsCode/Person"))
                    .header(
                            "Authorization",
                            "Bearer " + LoginManager.instance.currentToken
                    )
                    .build()

                val data = LogstashData()
                data.setPersonId(LoginManager.instance.currentPersonId!!)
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
}

/** Shows the user's own QR code (an SVG from the code API) in the scanner's handle. */
class DownloadUserQrImageCallback(
    private val data: LogstashData,
    private val dialog: QRScannerSlidingDialog,
    private val loader: ImageLoader
) : HttpCallback() {
    /**
     * A non-200 status or a missing body marks the image as not loaded. Otherwise the SVG is
     * written to the cache as user_qr_<personId>.svg, overwriting an older file, and the loader
     * decodes it. The drawable is set and the flag raised in the target callback.
     */
    override fun onResponse(response: Response) {
        val body = response.body
        if (response.code != 200 || body == null) {
            dialog.userQrImageLoaded = false
            Log.e("DownloadUserQrImage", "User QR image not loaded", LogData().add("code", response.code))
            return
        }
        val file = File(dialog.mActivity.cacheDir, "user_qr_${data.personId}.svg")
        file.writeBytes(body.bytes())
        loader.enqueue(ImageRequest.Builder(dialog.mActivity).data(file).target { drawable ->
            dialog.ivUserQr.setImageDrawable(drawable)
            dialog.userQrImageLoaded = true
        }.build())
    }

    /**
     * A network failure only clears the flag and logs.
     */
    override fun onFailure(call: Call, e: IOException) {
        dialog.userQrImageLoaded = false
        Log.e("DownloadUserQrImage", e, "Requests to download user QR image have failed")
    }
}
