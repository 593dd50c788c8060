package com.Renrivo.android.slitte

import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.media.projection.MediaProjectionManager
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.Renrivo.android.chayns.calls.action.general.QRScanCall
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.data.Callback
import androidx.fragment.app.Fragment
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.data.model.ScreenRecordRequestStartCallback
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnSelectTapEvent
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.events.OnSlitteDataLoadedEvent
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.ChaynsCode
import com.Renrivo.android.slitte.qrscanner.QRScannerSlidingDialog
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout
import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout.PanelState
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.google.mlkit.vision.common.InputImage
import com.Renrivo.android.slitte.web.ChaynsCodesHelper
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.renrivo.javaLogger.Log
import com.squareup.otto.Subscribe

/**
 * The main screen: the site's tapps in the bottom bar and the selected tapp above it. The tapps come from the
 * site settings (SettingsManager/TabManager); while they are loaded, or when the site has none, the screen says so.
 */
class SlitteActivity : BaseFragmentActivity() {

    private lateinit var bottomNavigation: CustomBottomNavigationView
    private lateinit var tvSiteMessage: TextView
    private lateinit var tvErrorHeader: TextView
    private var requestedTappId = -1

    val isSmartClientVisible: Boolean
        get() = false

    var selectedTabPosition = 0

    /** The colour mode of the site shown (the site's theme). */
    val locationColorMode: ColorManager.MODE
        get() = SettingsManager.getINSTANCE(this).themeMode

    /**
     * The sliding QR scanner of the main screen (on where SlitteApp.isEnableSlidingQrScanner): its handle lies at
     * the bottom edge, a drag or click opens it over the screen and starts the camera, closing stops it.
     */
    var slidingQRScannerLayout: SlidingUpPanelLayout? = null
        private set

    /** The scanner's border line and handle strip, coloured and shrunk by the scanner as it opens. */
    var fakeHandleContainer: View? = null
        private set
    var fakeHandle: View? = null
        private set

    /** The page last opened from a code; each new code starts afresh. */
    var lastVisitedUrl: String? = null

    val isLandscape: Boolean
        get() = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE

    private var scannerCodeType: QRScanCall.CodeType? = null
    private var scannerCodeFormats: IntArray? = null
    private var isSlidingQRScannerShown = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        setContentView(R.layout.activity_slitte)
        // the main screen has no screen above it
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        bottomNavigation = findViewById(R.id.bottomNavigation)
        tvSiteMessage = findViewById(R.id.tvSiteMessage)
        tvErrorHeader = findViewById(R.id.tvErrorHeader)
        rlWaitCursor = findViewById(R.id.rlWaitCursor)
        pbSlitteActivity = findViewById(R.id.pbSlitteActivity)
        chaynsCodesWebView // ready for the codes that are scanned
        navigationManager = BaseNavigationManager.INSTANCE?.also { it.init(this, R.id.flFragmentContainer, pageChanged) }
        EventBus.getInstance().register(this)
        setHeaderBackground(ColorManager.getINSTANCE().toolbar, Color.TRANSPARENT)
        readIntent(intent)
        showTabs()
        startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.Settings))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        readIntent(intent)
        if (requestedTappId != -1) TabManager.getINSTANCE().getTapp(requestedTappId)?.let { selectTab(it) }
    }

    private fun readIntent(intent: Intent?) {
        requestedTappId = intent?.getIntExtra(SlitteSplashScreenActivity.EXTRA_TAPPID, -1) ?: -1
        if (requestedTappId == -1) requestedTappId = Preferences.getPreference(this, "PREF_LAST_SELECTED_TAPP", -1)
    }

    /** Puts the site's tapps into the bottom bar and selects the requested one, else the first. */
    private fun showTabs() {
        val tabs = TabManager.getINSTANCE().tabs
        bottomNavigation.setTabs(tabs)
        if (tabs.isEmpty()) {
            tvSiteMessage.visibility = View.VISIBLE
            return
        }
        tvSiteMessage.visibility = View.GONE
        firstTappId = tabs[0].tappID
        val current = TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().currentTappId)
        selectTab(TabManager.getINSTANCE().getTapp(requestedTappId) ?: current ?: tabs[0])
        requestedTappId = -1
    }

    private fun selectTab(tab: Tab, params: String? = null, forceReload: Boolean = false) {
        if (navigationManager?.startExclusiveView(this, tab) == true) return
        TabManager.getINSTANCE().currentTappId = tab.tappID
        TabManager.getINSTANCE().setCurrentTappSelected(System.currentTimeMillis())
        SlitteApp.currentTappId = tab.tappID
        selectedTabPosition = TabManager.getINSTANCE().tabs.indexOfFirst { it.tappID == tab.tappID }
        bottomNavigation.selectTapp(tab.tappID)
        Preferences.setPreference(this, "PREF_LAST_SELECTED_TAPP", tab.tappID)
        title = tab.text
        setHeaderTitle(tab.text)
        showTapp(tab, params, forceReload)
        showCaptionButton()
    }

    //<editor-fold desc="navigation: the tapps' pages">
    /** Shows the pages of the tapps and routes the screen's life cycle to the current one; it serves the current main screen only. */
    var navigationManager: BaseNavigationManager? = null
        get() = field?.takeIf { instance === this }
        private set

    /** A tapp's page became the current one: it is told so (header, token check, waiting pushes). */
    private val pageChanged = object : BaseNavigationManager.OnPageChanged {
        override fun onPageChanged(_current: Fragment, _last: Fragment?, _lastPosition: Int, _currentPosition: Int) {
            (_current as? NewURLFragment)?.onVisible()
        }
    }

    /**
     * The tapp's page through the navigation manager. Outside the chayns app one page fragment serves every tapp
     * (the first tapp's): it loads the selected tapp's page.
     */
    private fun showTapp(tab: Tab, params: String?, forceReload: Boolean) {
        val manager = navigationManager ?: return
        val fragment = manager.setFragmentFromTab(tab, true)
        if (fragment is NewURLFragment && fragment.tab != null && fragment.tab.tappID != tab.tappID) fragment.loadTab(tab)
        manager.selectTapp(tab, params, forceReload)
    }

    /** A tapp's page shows (holder) or hides (null) its caption button. */
    fun onSaveWebButton(tab: Tab?, holder: ActionBarWebButtonManager.WebButtonDataHolder?) {
        navigationManager?.onSaveWebButton(tab, holder)
        showCaptionButton()
    }

    /** The header shows the caption button of the tapp shown, if its page set one; a click answers that page. */
    private fun showCaptionButton() {
        val item = ActionBarWebButtonManager.getInstance().getItem(TabManager.getINSTANCE().currentTappId)
        supportActionBar?.setDisplayShowCustomEnabled(item != null)
        if (item != null) supportActionBar?.setCustomView(Button(this, null, android.R.attr.borderlessButtonStyle).apply {
            text = item.name
            setTextColor(headerTextColor)
            setOnClickListener { item.callback?.callback(null) }
        }, ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT, Gravity.END))
    }

    fun pullToRefresh(on: Boolean, webviewType: ChaynsUIFactory.WebviewType?, tappId: Int) {
        navigationManager?.pullToRefresh(on, webviewType, tappId)
    }

    fun isPTREnabled(webviewType: ChaynsUIFactory.WebviewType?): Boolean =
        if (webviewType == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW) navigationManager?.getChaynsLocationFragment()?.swipeRefreshLayout?.isEnabled == true
        else navigationManager?.isPTREnabled() == true

    override fun onRestart() {
        super.onRestart()
        navigationManager?.onRestart()
    }

    override fun onStop() {
        navigationManager?.onStop()
        super.onStop()
    }

    override fun onBackPressed() {
        if (isSlidingQRScannerShown) closeSlidingQRScanner() else if (navigationManager?.onBackPressed() != true) super.onBackPressed()
    }
    //</editor-fold>

    @Subscribe
    fun onDataLoaded(event: OnSlitteDataLoadedEvent) {
        if (event.type != Globals.eDataTypes.Settings) return
        if (!event.success) {
            Log.w(TAG, "site settings not loaded")
            showHideErrorHeader(true, false, true)
            tvSiteMessage.setText(R.string.site_not_reachable)
        } else {
            showHideErrorHeader(false, false, true)
            tvSiteMessage.setText(R.string.site_without_tapps)
            // The site's settings may bring another theme colour.
            ColorManager.clearInstance()
            setHeaderBackground(ColorManager.getINSTANCE().toolbar, Color.TRANSPARENT)
        }
        if (event.success) navigationManager?.update(TabManager.getINSTANCE().tabGroups)
        showTabs()
        // a site that demands a login shows its login screen while nobody is logged in
        if (SettingsManager.getINSTANCE(this).isForceLogin && !LoginManager.instance.isLoggedIn) {
            startActivity(Intent(this, ForceLoginActivity::class.java))
        }
    }

    @Subscribe
    fun onSelectTabEvent(event: OnSelectTapEvent) {
        val tabs = TabManager.getINSTANCE().tabs
        val tab = when (event.type) {
            OnSelectTapEvent.TapEventType.TAPPID -> TabManager.getINSTANCE().getTapp(event.value as Int)
                ?: SlitteApp.chaynsBottomTabs?.firstOrNull { it.tappID == event.value }
            OnSelectTapEvent.TapEventType.NAME -> tabs.firstOrNull { it.name == event.value }
            OnSelectTapEvent.TapEventType.TEXT -> tabs.firstOrNull { it.text == event.value }
            OnSelectTapEvent.TapEventType.POSITION -> tabs.getOrNull(event.value as Int)
            else -> null
        } ?: return
        if (event.params != null) SlitteApp.addTappURLParam(tab.tappID, event.params)
        selectTab(tab, event.params, event.isForceReload)
    }

    /** Selects the site's first tapp (the AR view opens over it). */
    fun selectFirstTapp() {
        TabManager.getINSTANCE().tabs.firstOrNull()?.let { selectTab(it) }
    }

    /** Selects the smart client (inbox) tapp, with URL parameters for it, as a tapp selection does. */
    fun selectSmartClient(forceReload: Boolean, params: String?) {
        val id = resources.getInteger(R.integer.david3_tappid)
        onSelectTabEvent(OnSelectTapEvent(id, params, OnSelectTapEvent.TapEventType.TAPPID, forceReload))
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        PermissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /** The header that says the app is offline (or the site could not be reached). */
    fun showHideErrorHeader(show: Boolean, animate: Boolean, withSmartClient: Boolean) {
        runOnUiThread { tvErrorHeader.visibility = if (show && !preventShowError) View.VISIBLE else View.GONE }
    }

    fun closeBadgesSocket() {
    }

    /**
     * The hidden web view of the codes API: scan results and code actions come back to it. It lies hidden on the
     * screen with the pages' calls; once its blank page has loaded, the codes API is prepared in it.
     */
    val chaynsCodesWebView: ChaynsCodesWebView? by lazy {
        ChaynsCodesWebView(this).also { view ->
            view.visibility = View.GONE
            findViewById<ViewGroup>(R.id.flFragmentContainer).addView(view, 0, ViewGroup.LayoutParams(0, 0))
            view.setCallsInterface(ChaynsCallsInterface(view, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
            view.setWebviewLoadedCallback { loaded -> if (loaded) ChaynsCodesHelper.prepareCodesAPI(this, view) }
            view.loadUrl("about:blank")
        }
    }

    /** Whether a site view (location) is shown over the tapps. */
    val isChaynsSiteViewVisible: Boolean
        get() = supportFragmentManager.fragments.any { it is ChaynsLocationFragment && it.isVisible }

    /** Whether closing a site view (location) slides it out; without, its end is reported at once. */
    var showLocationOutAnimation = true

    /** Set while the error header must stay hidden (e.g. over a site view that shows its own state). */
    var preventShowError = false

    /** The tapp of the bottom bar with the id, or null. */
    fun getBottomTabById(tappId: Int): Tab? = TabManager.getINSTANCE().tabs.firstOrNull { it.tappID == tappId }

    /** The header takes the site's colour again (true), or turns transparent over a page that colours it. */
    fun setToolbarBackgroundColor(siteColor: Boolean) {
        setHeaderBackground(if (siteColor) ColorManager.getINSTANCE().toolbar else Color.TRANSPARENT, Color.TRANSPARENT)
    }

    /** A site view (location) comes in over the tapps: the header shows its name. */
    fun onLocationAnimationInStart() {
        val location = supportFragmentManager.fragments.lastOrNull { it is ChaynsLocationFragment }
        location?.arguments?.getString("INTENT_EXTRA_TITLE")?.let { setHeaderTitle(it) }
    }

    /** The site view is shown: no tapp of the bottom bar is the selected one. */
    fun onLocationAnimationInEnd() {
        bottomNavigation.selectTapp(Int.MIN_VALUE)
    }

    /** The site view is gone: header and bottom bar show the current tapp again. */
    fun onLocationAnimationOutEnd() {
        val tab = TabManager.getINSTANCE().getTapp(TabManager.getINSTANCE().currentTappId) ?: return
        bottomNavigation.selectTapp(tab.tappID)
        setHeaderTitle(tab.text)
    }

    /** The tapps whose pages were loaded ahead, by tapp id. */
    val preLoadPagesStatus: MutableMap<Int, Boolean> = HashMap()

    val customBottomNavigationView: CustomBottomNavigationView
        get() = bottomNavigation

    /** A screen lower than 600dp shows the tapps without the header space above them. */
    fun isScreenSmall(): Boolean = resources.configuration.screenHeightDp < 600

    /** The header (the action bar): its colour, and a shadow unless the shadow colour is transparent. */
    fun setHeaderBackground(color: Int, shadowColor: Int) {
        supportActionBar?.setBackgroundDrawable(ColorDrawable(color))
        supportActionBar?.elevation = if (shadowColor == Color.TRANSPARENT) 0f else 4 * resources.displayMetrics.density
    }

    fun setHeaderTextColor(color: Int) {
        headerTextColor = color
        setHeaderTitle(title)
    }

    fun setChaynsIconColor(color: Int) {
        supportActionBar?.setDisplayUseLogoEnabled(true)
        supportActionBar?.setLogo(ContextCompat.getDrawable(this, R.drawable.push_chayns)?.mutate()?.apply { setTint(color) })
    }

    fun showHideOfflineHeader() {
        showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, true)
    }

    /** The page left its top (true) or came back to it (false): the header gets or loses its shadow. */
    fun changeHeaderColor(scrolled: Boolean) {
        supportActionBar?.elevation = if (scrolled) 4 * resources.displayMetrics.density else 0f
    }

    /** The page scrolled by delta to y: the header hides while scrolling down and shows again scrolling up or at the top. */
    fun onTappScroll(delta: Int, y: Int) {
        val bar = supportActionBar ?: return
        if (y == 0 || delta > 0) bar.show() else if (delta < 0 && y > bar.height) bar.hide()
    }

    /** The site's name shows in the header once the page scrolled past its own logo. */
    fun showHeaderInformation(show: Boolean, animate: Boolean) {
        supportActionBar?.setDisplayShowTitleEnabled(show)
    }

    private var headerTextColor = Color.WHITE

    private fun setHeaderTitle(text: CharSequence?) {
        val span = SpannableString(text ?: "")
        span.setSpan(ForegroundColorSpan(headerTextColor), 0, span.length, 0)
        supportActionBar?.title = span
    }

    //<editor-fold desc="what the pages ask of the main screen (web calls)">
    /** The internal screens a page may open, by number (startInternalActivity). */
    enum class ACTIVITIES {
        SETTINGS, CHAYNS_ID, COLOR_PICKER
    }

    /** The last view a page opened in the communication screen. */
    var lastIntercomBundle: Bundle? = null

    val screenBlinkManager: ScreenBlinkManager? by lazy { ScreenBlinkManager(this) }

    var userMode = Globals.eUserModes.User
        private set

    private val handler = Handler(Looper.getMainLooper())
    private var qrScannerBounce: Runnable? = null
    private var orientationSensor: SensorEventListener? = null

    fun startInternalActivity(activity: ACTIVITIES) {
        when (activity) {
            ACTIVITIES.SETTINGS -> startActivity(Intent(this, SlittePreferenceActivity::class.java))
            // the site's ID tapp (-2, else 552789) on its own screen
            ACTIVITIES.CHAYNS_ID -> startActivity(Intent(this, ChaynsIDActivity::class.java)
                .putExtra(ChaynsIDActivity.INTENT_EXTRA_TAPP, TabManager.getINSTANCE().getTapp(-2) ?: TabManager.getINSTANCE().getTapp(552789)))
            ACTIVITIES.COLOR_PICKER -> startActivity(Intent(this, ColorPickerDialogActivity::class.java))
        }
    }

    /** The tutorial shows (or hides) the view for a user without sites; save keeps it for the next start. */
    fun setShowNoSitesView(show: Boolean, save: Boolean) {
        if (save) Preferences.setPreference(this, PREF_SHOW_NO_SITES_VIEW, show)
        tvSiteMessage.visibility = if (show || TabManager.getINSTANCE().tabs.isEmpty()) View.VISIBLE else View.GONE
    }

    /** The sliding QR scanner's panel bounces every interval ms as a hint (0 stops it); save keeps the interval. */
    fun setQrScannerBounceInterval(interval: Long, save: Boolean) {
        if (save) Preferences.setPreference(this, PREF_QR_SCANNER_BOUNCE_INTERVAL, interval)
        qrScannerBounce?.let { handler.removeCallbacks(it) }
        qrScannerBounce = null
        if (interval <= 0) return
        qrScannerBounce = object : Runnable {
            override fun run() {
                (slidingQRScannerLayout as? View)?.animate()?.translationY(24 * resources.displayMetrics.density)?.setDuration(150)
                    ?.withEndAction { (slidingQRScannerLayout as? View)?.animate()?.translationY(0f)?.setDuration(150) }
                handler.postDelayed(this, interval)
            }
        }.also { handler.postDelayed(it, interval) }
    }

    /** The device's orientation in degrees, at most every interval ms; once unless ongoing. A new request replaces the last. */
    fun orientationListener(interval: Int, ongoing: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>) {
        val sensors = getSystemService(SENSOR_SERVICE) as SensorManager
        orientationSensor?.let { sensors.unregisterListener(it) }
        val sensor = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) ?: return
        orientationSensor = object : SensorEventListener {
            private var last = 0L
            override fun onSensorChanged(event: SensorEvent) {
                val now = System.currentTimeMillis()
                if (now - last < interval) return
                last = now
                val rotation = FloatArray(9)
                val angles = FloatArray(3)
                SensorManager.getRotationMatrixFromVector(rotation, event.values)
                SensorManager.getOrientation(rotation, angles)
                val deg = angles.map { Math.toDegrees(it.toDouble()).toFloat() }
                if (!ongoing) sensors.unregisterListener(this)
                callback.callback(OrientationListenerCall.OrientationInfo(deg[0], deg[1], deg[2]))
            }

            override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
        }.also { sensors.registerListener(it, sensor, SensorManager.SENSOR_DELAY_UI) }
    }

    /** The bottom bar shows the tapps the page sets, with the given one selected. */
    fun setBottomNavigationItems(tapps: ArrayList<Tapp>, selectedTapId: Int, iconStyle: SetBottomTappsCall.IconStyle) {
        val tabs = ArrayList(tapps.map { Tab(it).apply { this.iconStyle = iconStyle.ordinal } })
        SlitteApp.chaynsBottomTabs = tabs
        bottomNavigation.setTabs(tabs)
        bottomNavigation.selectTapp(selectedTapId)
    }

    fun changeBottomMenuItemIcon(tappId: Int, icon: String?) {
        (TabManager.getINSTANCE().getTapp(tappId) ?: SlitteApp.chaynsBottomTabs?.firstOrNull { it.tappID == tappId })?.icon = icon
    }

    fun startIntercomActivity(bundle: Bundle) {
        lastIntercomBundle = bundle
        startActivity(Intent(this, IntercomThreadActivity::class.java).putExtras(bundle))
    }

    /** Selects a tapp the page hands over, with URL parameters for it. */
    fun selectTapp(tab: Tab, params: String?) {
        if (params != null) SlitteApp.addTappURLParam(tab.tappID, params)
        selectTab(tab)
    }

    /** A chayns link (INTENT_ACTION_CHAYNS_PROTOCOL) goes the way a tapped link goes: through the deep-link entry. */
    fun handleOnResumeAction(intent: Intent, action: String) {
        if (action == "INTENT_ACTION_CHAYNS_PROTOCOL") {
            startActivity(Intent(this, SlitteSplashScreenActivity::class.java).setAction(Intent.ACTION_VIEW).setData(intent.data))
        }
    }

    /** The admin switch: the pages that registered for it (ADMIN_SWITCH) get the new mode. */
    fun toggleMode(mode: Globals.eUserModes?) {
        userMode = mode ?: Globals.eUserModes.User
        fireWebViewCallback(ChaynsWebViewCallback.ADMIN_SWITCH, userMode.ordinal)
    }

    /** After a mode switch the current tapp is shown again, in the new mode. */
    fun checkReloadAdminModeTapp() {
        onSelectTabEvent(OnSelectTapEvent(TabManager.getINSTANCE().currentTappId, null, OnSelectTapEvent.TapEventType.TAPPID, true))
    }

    /** Opens a mail (folder) of a site in the smart client. */
    fun openEmail(siteId: String, folderId: String?, mailId: String?, type: String?) {
        val params = listOf("siteId" to siteId, "folderId" to folderId, "mailId" to mailId, "type" to type)
            .filter { it.second != null }.joinToString("&") { "${it.first}=${Uri.encode(it.second)}" }
        selectSmartClient(false, params)
    }

    fun selectSmartClientEntry(entry: String?) {
        selectSmartClient(false, entry?.let { "entry=" + Uri.encode(it) })
    }

    fun forceReRenderWebview() {
        chaynsWebViews().forEach { it.invalidate(); it.requestLayout() }
    }

    /** Fires the callback the pages shown here parked under the key. */
    fun fireWebViewCallback(key: ChaynsWebViewCallback, value: Any?) {
        chaynsWebViews().forEach { it.fireCallback(key, value) }
    }

    private var screenRecordingStartCallback: ScreenRecordRequestStartCallback? = null

    /** Asks the user to allow the screen capture; the callback gets the answer (result code and data). */
    fun requestScreenRecordingStart(callback: ScreenRecordRequestStartCallback) {
        screenRecordingStartCallback = callback
        val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
        startActivityForResult(manager.createScreenCaptureIntent(), REQUEST_SCREEN_RECORDING)
    }

    /** Shows the site view of the bundle over the tapps. */
    fun createChaynsSiteView(bundle: Bundle?) = runOnUiThread {
        if (isFinishing || bundle == null) return@runOnUiThread
        navigationManager?.openChaynsLocation(bundle, true)
        onLocationAnimationInStart()
    }

    /** Closes the site views shown over the tapps. */
    fun closeChaynsSiteView() = runOnUiThread {
        if (isFinishing || navigationManager?.isChaynsLocationFragmentCreated() != true) return@runOnUiThread
        navigationManager?.closeChaynsLocation(TabManager.getINSTANCE().currentTappId)
        onLocationAnimationOutEnd()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SCREEN_RECORDING) {
            screenRecordingStartCallback?.onResult(resultCode, data)
            screenRecordingStartCallback = null
        }
        // the result of an internal URL view goes to the page that opened it
        if (requestCode == com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && data != null) {
            val result = data.getStringExtra(BaseFragmentActivity.BUNDLE_RESULT_OBJECT)
            chaynsWebViews().forEach { it.closeInternalFired(result) }
        }
        // a photo picked in the scanner's photo mode is read for codes like a camera frame
        val photo = data?.data
        if (requestCode == QRScannerSlidingDialog.PHOTO_QR_REQUEST_CODE && resultCode == RESULT_OK && photo != null) {
            try {
                slidingQRScannerLayout?.qrScannerDialog?.detectCodeInImage(InputImage.fromFilePath(this, photo))
            } catch (e: java.io.IOException) {
                Log.w(TAG, "picked photo not readable")
            }
        }
    }
    //</editor-fold>

    override fun onResume() {
        super.onResume()
        // the sliding scanner is built at the first resume, or at a later one once the settings screen turned it on
        if (SlitteApp.isEnableSlidingQrScanner == true && slidingQRScannerLayout == null) createSlidingQRScanner()
        navigationManager?.onResume()
        showHideErrorHeader(!NetworkUtils.isNetworkAvailable(), false, true)
        window.statusBarColor = ColorManager.getINSTANCE().statusBar
        // beacons nearby are scanned for while the app is in front (with the user's consent)
        com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager.init()
    }

    override fun onPause() {
        com.Renrivo.android.slitte.manager.Beacon.BeaconLocationManager.stop()
        slidingQRScannerLayout?.qrScannerDialog?.onPause()
        super.onPause()
    }

    /** Puts the screen under a sliding panel whose scanner follows the panel: open starts the camera, closed stops it. */
    private fun createSlidingQRScanner() {
        val content = findViewById<ViewGroup>(android.R.id.content)
        val main = content.getChildAt(0)
        content.removeView(main)
        val panel = SlidingUpPanelLayout(this)
        val scanner = layoutInflater.inflate(R.layout.qrscanner_top_dialog, panel, false)
        main.setPadding(0, 0, 0, (68 * resources.displayMetrics.density).toInt())
        panel.addView(main)
        panel.addView(scanner)
        content.addView(panel)
        fakeHandleContainer = scanner.findViewById(R.id.topBorder)
        fakeHandle = scanner.findViewById(R.id.llHandle)
        slidingQRScannerLayout = panel
        val dialog = QRScannerSlidingDialog(this, scanner, panel, scanner.findViewById(R.id.llHandle))
        panel.qrScannerDialog = dialog
        panel.setPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener {
            override fun onPanelSlide(panel: View?, slideOffset: Float) = dialog.setMainAlpha(slideOffset)

            override fun onPanelStateChanged(panel: View?, previousState: PanelState, newState: PanelState) {
                if (newState == PanelState.EXPANDED) {
                    dialog.startCamera(false, false, scannerCodeType, scannerCodeFormats)
                } else if (newState == PanelState.COLLAPSED || newState == PanelState.HIDDEN) {
                    dialog.stopCamera()
                    scannerCodeType = null
                    scannerCodeFormats = null
                }
            }
        })
    }

    /** A page's scan settings (front camera, geolocation, no permission) for the next opening. */
    fun registerSlidingQRScanner(extras: Bundle) {
        slidingQRScannerLayout?.qrScannerDialog?.setSettings(extras)
    }

    fun openSlidingQRScanner() = openSlidingQRScanner(null, null)

    /** Opens the scanner, reading only the given code type and formats until it closes. */
    fun openSlidingQRScanner(codeType: QRScanCall.CodeType?, codeFormats: IntArray?) {
        val panel = slidingQRScannerLayout ?: return
        scannerCodeType = codeType
        scannerCodeFormats = codeFormats
        panel.qrScannerDialog?.setBackgroundIcon(codeType ?: QRScannerSlidingDialog.codeTypeDefault, codeFormats)
        panel.panelState = PanelState.EXPANDED
    }

    fun closeSlidingQRScanner() {
        slidingQRScannerLayout?.panelState = PanelState.COLLAPSED
    }

    /** Brings a hidden scanner handle back. */
    fun showSlidingQRScanner() {
        val panel = slidingQRScannerLayout ?: return
        if (panel.panelState == PanelState.HIDDEN) panel.panelState = PanelState.COLLAPSED
    }

    /** The scanner tells whether its camera shows over the screen. */
    fun setShowSlidingQRScanner(show: Boolean) {
        isSlidingQRScannerShown = show
    }

    /** Whether a page of the screen waits for a scanned code (its scan call). */
    fun isChaynsWebViewCallback(): Boolean = chaynsWebViews().any { it.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) }

    /** The pages stop waiting for a code; a code sent in the same step still reaches them. */
    fun clearQRScannerCallback() {
        window.decorView.post { chaynsWebViews().forEach { it.clearQRScannerCallback() } }
    }

    /**
     * A scanned code: the page that waits for one gets it (once); else the codes script runs it.
     * The result holds the scanned text (INTENT_QR_CODE_RESULT) and the place it was scanned at.
     */
    fun sendQRScannerResult(result: Intent, code: String?) {
        val text = result.getStringExtra("INTENT_QR_CODE_RESULT") ?: code ?: return
        @Suppress("DEPRECATION")
        val geo = result.getSerializableExtra(QRScannerSlidingDialog.INTENT_QR_GEO_RESULT) as? RequestGeoLocationCall.GeoLocation
        runOnUiThread {
            val page = chaynsWebViews().firstOrNull { it.hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED) }
            if (page != null) {
                page.fireCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, QRScanCall.QRScanCallResponse(text, geo))
                page.clearQRScannerCallback()
            } else {
                chaynsCodesWebView?.fireQRCodeResult(text, geo)
            }
        }
    }

    /** A site's code: another site opens over the screen. */
    fun openChaynsCodeLocation(chaynsCode: ChaynsCode) = openChaynsCode(chaynsCode, "https://chayns.net/${chaynsCode.siteId}", 0)

    /** A tapp's code: the tapp is selected here, or opens with its site over the screen. */
    fun openChaynsCodeTapp(chaynsCode: ChaynsCode) =
        openChaynsCode(chaynsCode, "https://chayns.net/${chaynsCode.siteId}/tapp/index/${chaynsCode.tappId}", chaynsCode.tappId)

    private fun openChaynsCode(chaynsCode: ChaynsCode, url: String, tappId: Int) = runOnUiThread {
        if (chaynsCode.siteId.equals(SlitteApp.siteID, ignoreCase = true)) {
            if (tappId != 0) onSelectTabEvent(OnSelectTapEvent(tappId, null, OnSelectTapEvent.TapEventType.TAPPID, false))
            return@runOnUiThread
        }
        createChaynsSiteView(Bundle().apply {
            putString("INTENT_EXTRA_URL_EXTERN", url)
            putString("INTENT_EXTRA_TITLE", chaynsCode.locationInfo?.locationName)
            putString("INTENT_SITEID", chaynsCode.siteId)
            putString("SITE_TAPP_QRCODE", chaynsCode.code)
        })
    }

    /** A font icon drawn into a bitmap (the scanner's mode switch). */
    fun iconAsBitmap(iconName: String, isSolid: Boolean, isBrands: Boolean, style: Iconify.FAIconStyle): Bitmap {
        val size = (24 * resources.displayMetrics.density).toInt()
        val icons = FAIconManager.getInstance(this)
        return icons.getBitmap(this, icons.getFAIcon(iconName), if (isSolid) Iconify.FAIconStyle.SOLID else style, size, size, Color.GRAY, false, 0)
    }

    override fun onDestroy() {
        EventBus.getInstance().unregister(this)
        handler.removeCallbacksAndMessages(null)
        orientationSensor?.let { (getSystemService(SENSOR_SERVICE) as SensorManager).unregisterListener(it) }
        screenBlinkManager?.stop()
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "SlitteActivity"
        private const val REQUEST_SCREEN_RECORDING = 8417
        private const val PREF_SHOW_NO_SITES_VIEW = "PREF_SHOW_NO_SITES_VIEW"
        private const val PREF_QR_SCANNER_BOUNCE_INTERVAL = "PREF_QR_SCANNER_BOUNCE_INTERVAL"

        @JvmStatic
        var instance: SlitteActivity? = null
            private set

        @JvmStatic
        var firstTappId = -1
            private set
    }
}
