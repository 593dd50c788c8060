/*
 * Initialises the app process and keeps process-wide state in the companion object. onCreate sets
 * appContext first, because nearly every companion helper dereferences it, and then stops inside
 * the ChaynsUnityPlayer process. In other processes it registers for process ON_START and ON_STOP
 * events and clears push data, web caches and stored timestamps when the app version or display
 * language has changed. It then migrates legacy UAC groups and sets up analytics, payment, push
 * registration and a location GoogleApiClient. The companion also holds per-tapp callback and
 * URL-parameter tables, the DAVID server map mirrored to SharedPreferences, and the
 * bottom-navigation numbers shared by getMyChaynsBottomNavigationTapps and myChaynsMoreViewTapps.
 */
package com.Renrivo.android.slitte

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ResolveInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Browser
import android.provider.Settings
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.SparseArray
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.accessibility.AccessibilityManager
import android.webkit.WebStorage
import android.webkit.WebView

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.multidex.MultiDex

import com.Renrivo.android.DeviceIdentifierLibrary.DeviceIdentifier
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.helpers.DisplayHelper
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.helpers.StaticMethods
import com.Renrivo.android.icons.iconify.FAIconManager
import com.Renrivo.android.icons.iconify.Iconify
import com.Renrivo.android.sdk.login.tobit.models.UACGroup
import com.Renrivo.android.slitte.amazon.AmazonMessageJobBase
import com.Renrivo.android.slitte.data.model.AppModeSettings
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.events.OnGoogleApiClientConnectionFailed
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.AppReviewManager
import com.Renrivo.android.slitte.manager.LoggingManager
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.MyChaynsPushManager
import com.Renrivo.android.slitte.manager.PaymentManager
import com.Renrivo.android.slitte.manager.FontManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.manager.isSamePerson
import com.Renrivo.android.slitte.service.HuaweiMessageService
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.Preferences.getPreference
import com.Renrivo.android.slitte.utils.Preferences.setPreference
import com.Renrivo.android.slitte.utils.analytics.AnalyticsHelper
import com.Renrivo.android.slitte.utils.analytics.ChaynsExceptionParser
import com.Renrivo.android.slitte.utils.events.EventBus
import com.Renrivo.android.utils.thread.TaskExecutor
import com.google.android.gms.analytics.ExceptionReporter
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.GoogleApiClient
import com.google.android.gms.location.LocationServices
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData
import com.renrivo.loggerInterface.LogstashData

import java.io.File
import java.lang.reflect.InvocationTargetException
import java.util.Locale
import java.util.UUID

import org.json.JSONException
import org.json.JSONObject

/**
 * onCreate passes this object as the GoogleApiClient connection and failure listener and as a
 * ProcessLifecycleOwner observer, so the callbacks below fire for process-level events rather than
 * for a single activity; initializeColorManager is the ColorManager.IColorInitialize hook.
 */
class SlitteApp : Application(), GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, ColorManager.IColorInitialize, LifecycleObserver {

    ///Region Override Methods
    override fun onCreate() {
        Log.v(TAG, "onCreate")
        super.onCreate()
        // appContext has to be set before anything else: isUnityProcess resolves the process name
        // through it, and with a null context it would report false, so the full initialisation
        // would also run in the player process.
        appContext = applicationContext
        // Marks the cold start. The first ON_START then takes the else branch of
        // onAppForegrounded, which clears this flag and only checks the token, and
        // checkGooglePlayAvailability logs its warning only while the flag is still true.
        m_isAppStart = true
        // Both processes log through the session logger.
        LoggingManager.getINSTANCE(applicationContext)
        // Skip the app initialisation inside the chayns unity player process.
        if (isUnityProcess) {
            // Returning here leaves googleApiClient null and registers no lifecycle observer, so
            // in this process isGoogleApiClientConnected stays false and the foreground flags are
            // never updated.
            return
        }
        // From here on, the process-wide ON_START and ON_STOP events reach onAppForegrounded and
        // onAppBackgrounded; ProcessLifecycleOwner sends ON_START when the first activity starts
        // and ON_STOP shortly after the last one stops.
        ProcessLifecycleOwner.get().lifecycle.addObserver(this)
        // The returned value is not used here; the call matters for the warning it logs while
        // m_isAppStart is true.
        checkGooglePlayAvailability()

        // This first check only reads. The new version and language are stored by the call with
        // true, after push data, caches and timestamps are cleared, so the cleanup runs once per
        // change. Example: stored version 120, installed 121, same language gives true here and
        // false on the next start.
        val environmentChanged = hasEnvironmentChanged(false)
        if (environmentChanged) {
            MyChaynsPushManager.getINSTANCE().clearChaynsPushDatas()
            clearCache()
            resetTimeStamps()
            hasEnvironmentChanged(true)
        }

        // Generated once per install: the exists check keeps any id already stored, so the value
        // changes only if the preference is removed.
        if (!Preferences.exists(applicationContext, PREF_BLE_SCAN_UNIQUE_DEVICE_ID)) {
            Preferences.setPreference(applicationContext, PREF_BLE_SCAN_UNIQUE_DEVICE_ID, UUID.randomUUID().toString())
        }
        // Manage the UAC Groups, if they exist in the old settings.json
        setUACGroupsFromOldSettings()
        // The site's font replaces the serif family app-wide.
        FontManager.initialize(this)
        //TODO:Check if it made sense to move the init of trackingIDS(GA)/SetupPaymentManager etc. to a more specific place ::
        if (SettingsManager.getINSTANCE(this).gaIds != null && SettingsManager.getINSTANCE(this).gaIds.size > 0) {
            AnalyticsHelper.setEnableAnalytics(true)
            AnalyticsHelper.setTrackingIds(SettingsManager.getINSTANCE(this).gaIds)
        }
        if (PaymentManager.getINSTANCE().isAvailable) {
            PaymentManager.getINSTANCE().initialize(this)
        }
        // The parser is set only when the default handler is an ExceptionReporter; any other
        // handler is left as it is.
        val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
        if (defaultUncaughtExceptionHandler is ExceptionReporter) {
            defaultUncaughtExceptionHandler.setExceptionParser(ChaynsExceptionParser())
        }
        // The client is only built here; nothing in this class connects it. Its callbacks come
        // back to this object, where onConnected and onConnectionSuspended do nothing and
        // onConnectionFailed posts an event.
        googleApiClient = GoogleApiClient.Builder(this)
            .addApi(LocationServices.API)
            .addConnectionCallbacks(this)
            .addOnConnectionFailedListener(this)
            .build()
        // WebView.setSafeBrowsingWhitelist exists from API 27 on, and the hosts listed are
        // exempted from Safe Browsing checks. The null callback means no result is reported, and
        // any exception is only logged so startup goes on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            val safeBrowsingWhitelist: MutableList<String> = ArrayList()
            safeBrowsingWhitelist.add("static-cdn.example")
            safeBrowsingWhitelist.add("app-platform.example")
            safeBrowsingWhitelist.add("vendor.example")
            safeBrowsingWhitelist.add("bootstrapcdn.com")
            safeBrowsingWhitelist.add("images-one.example")
            safeBrowsingWhitelist.add("images-two.example")
            // Needed for Stripe Payment
            safeBrowsingWhitelist.add("stripe.com")
            // Needed for Stripe Payment
            safeBrowsingWhitelist.add("stripe.network")
            safeBrowsingWhitelist.add("mail-service.example")
            try {
                WebView.setSafeBrowsingWhitelist(safeBrowsingWhitelist, null)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setSafeBrowsingWhitelist exception")
            }
        }
        // Huawei push is used only when Google Play services are missing and only for a logged-in
        // user, with enableInit called before the token is requested. LoginManager.instance must
        // exist here, because the !! throws otherwise.
        if (!isGooglePlayServicesAvailable && HuaweiMessageService.isHuaweiServicesAvailable()) {
            val userIsLoggedIn = LoginManager.instance!!.isLoggedIn
            if (userIsLoggedIn) {
                HuaweiMessageService.enableInit()
                HuaweiMessageService.getHuaweiToken()
            }
        }
        // Counted on every full process start, not on each return to the foreground.
        AppReviewManager.getInstance(this).incrementAppStart(this)
        // check Manifest file for ADM/Amazon if its not a google android device
        try {
            // Class.forName throws ClassNotFoundException when the ADM classes are not on the
            // device. The catch turns that into a debug log, and the manifest check and the
            // registration are skipped.
            if (!isGooglePlayServicesAvailable && isAmazonDevice()) {
                // Only attempt to find Amazon Device Messaging if this is an Amazon device.
                Class.forName("com.amazon.device.messaging.ADM")
                AmazonMessageJobBase.checkManifest()
                // ADM answers with a REGISTRATION intent, which AmazonMessageJobBase stores and uploads.
                if (AmazonMessageJobBase.getRegistrationId() == null) {
                    AmazonMessageJobBase.startAdmRegister()
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, e, "No ADM")
        }
        // Logs the value of storePackageName, which is null when no installer is recorded or the
        // lookup fails.
        Log.i(TAG, "Store Package Name", LogstashData().add("Source Name", storePackageName))
    }

    /**
     * Compares the installed version code and the default locale's displayLanguage with the values
     * saved last time. A missing stored version (-1), a missing language, a higher version code or
     * a different language name counts as a change, but a lower version code alone does not. With
     * update set, both current values are stored, so a following call returns false until one of
     * them changes again.
     */
    private fun hasEnvironmentChanged(update: Boolean): Boolean {
        // Make sure to get the current app version
        val appVersion = StaticMethods.getVersionCode(this)
        val lastSavedAppVersion = getPreference(this, "PREF_OLD_APP_VERSION", -1)
        val isNewVersion = appVersion > lastSavedAppVersion || lastSavedAppVersion == -1
        // displayLanguage gives only the language name, so switching region within one language,
        // for example en_US to en_GB (both English), does not count as a change.
        val env = Locale.getDefault().displayLanguage
        // Make sure to get the current lang
        val lastLang: String? = getPreference(this, "PREF_OLD_APP_LANGUAGE", null)
        val isNewLang = lastLang == null || lastLang != env
        val environmentChanged = isNewVersion || isNewLang
        if (environmentChanged && update) {
            setPreference(this, "PREF_OLD_APP_VERSION", appVersion)
            setPreference(this, "PREF_OLD_APP_LANGUAGE", env)
        }
        return environmentChanged
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install runs in attachBaseContext so that classes in secondary dex files can be
        // loaded before onCreate uses them.
        MultiDex.install(this)
    }

    /**
     * Nothing is done on connect or on suspend; only failures are forwarded, through
     * onConnectionFailed.
     */
    override fun onConnected(bundle: Bundle?) {
    }

    override fun onConnectionSuspended(i: Int) {
    }

    /**
     * Moves UAC groups once from the legacy PREF_SETTINGS JSON, read as a UACGroups object holding
     * an Items array of objects with GroupID, Name and Active, into the login session. Every path
     * that finds the preference also removes it, whether the JSON is invalid, lacks the keys or
     * was migrated, so later starts return at the first line. LoginManager.instance and its
     * tobitSession must be non-null, because the !! throws otherwise.
     */
    private fun setUACGroupsFromOldSettings() {
        val preferenceSettingsJson: String = getPreference(appContext, "PREF_SETTINGS", null) ?: return
        // Groups already stored in the session take precedence, and the legacy value is dropped
        // without being parsed.
        if (LoginManager.instance!!.tobitSession!!.uacGroups != null ) {
            // settings are already saved in the user objects, so it should be removed from the old saved preferences
            setPreference(appContext, "PREF_SETTINGS", null)
            return
        }

        val oldSettingsJson: JSONObject? = try {
            JSONObject(preferenceSettingsJson)
        } catch (e: JSONException) {
            e.printStackTrace()
            null
        }
        if (oldSettingsJson == null) {
            // value is not a valid JSONObject, so it should be removed from the PREF_SETTINGS
            setPreference(appContext, "PREF_SETTINGS", null)
            return
        }

        val uacGroupJson = oldSettingsJson.optJSONObject("UACGroups")
        if (uacGroupJson == null) {
            setPreference(appContext, "PREF_SETTINGS", null)
            return
        }

        val uacGroupsPrivate = uacGroupJson.optJSONArray("Items")
        if (uacGroupsPrivate == null) {
            setPreference(appContext, "PREF_SETTINGS", null)
            return
        }
        val uacGroups = ArrayList<UACGroup>()
        for (i in 0 until uacGroupsPrivate.length()) {
            // Non-object entries are skipped. Missing fields fall back to GroupID 0, an empty name
            // and Active true.
            val o = uacGroupsPrivate.optJSONObject(i) ?: continue
            val groupId = o.optInt("GroupID")
            val name = o.optString("Name")
            val active = o.optBoolean("Active", true)
            uacGroups.add(UACGroup(groupId, name, active))
        }
        // Replaces the session list even when no entry was usable, which leaves an empty list
        // rather than null.
        LoginManager.instance!!.tobitSession!!.uacGroups = uacGroups
        setPreference(appContext, "PREF_SETTINGS", null)
    }

    override fun onConnectionFailed(connectionResult: ConnectionResult) {
        // Only the error code is passed on; subscribers of OnGoogleApiClientConnectionFailed
        // decide how to react.
        EventBus.getInstance().post(OnGoogleApiClientConnectionFailed(connectionResult.errorCode))
    }

    override fun initializeColorManager() {
        // Uses the scheme color from getDefaultColorSchemeColor, which honours a PREF_COLOR_TEST
        // override, together with the theme mode from SettingsManager.
        ColorManager.INSTANCE.init(getDefaultColorSchemeColor(), SettingsManager.getINSTANCE(this).themeMode)
    }
    /**
     * Runs on process ON_STOP. It clears the foreground flag, stores PREF_APP_APP_FROM_BACKGROUND
     * as true, flushes pending log entries and stops the token renew loop that onAppForegrounded
     * restarts. In the isChaynsApp build it also closes the badges socket, stops the QR scanner
     * camera and updates the error header. When isSamePerson no longer matches the stored
     * PREF_INTERSOM_IS_SAME_USER, it requests a new push registration.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    private fun onAppBackgrounded() {
        Log.d(TAG, "SlitteApp in background")
        isAppForeground = false
        setAppFromBackground(true)
        Log.flush()
        // Stop the renew loop, on app background.
        LoginManager.instance.stopRenewLoop()
        if (isChaynsApp) {
            SlitteActivity.instance?.closeBadgesSocket()
            val slidingQRScannerLayout = SlitteActivity.instance?.slidingQRScannerLayout
            val qrScannerDialog = slidingQRScannerLayout?.qrScannerDialog
            qrScannerDialog?.stopCamera()
            val slitteActivity3 = SlitteActivity.instance
            if (slitteActivity3 != null) {
                // The first argument is true when no network is available. The third is true
                // unless the smart client is visible; a missing activity instance counts as not
                // visible.
                slitteActivity3.showHideErrorHeader(
                    !NetworkUtils.isNetworkAvailable(),
                    false,
                    SlitteActivity.instance?.isSmartClientVisible != true
                )
                if (isSamePerson(slitteActivity3) != getPreference(slitteActivity3, "PREF_INTERSOM_IS_SAME_USER", false)) {
                    // startService runs on a TaskExecutor background thread with a
                    // SlitteDataService request for PushRegistration; the same-user comparison
                    // itself runs on the calling thread.
                    TaskExecutor.executeAsynchronous { startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration)) }
                }
            }
        }
    }

    /**
     * Runs on process ON_START. On the cold start it only clears m_isAppStart and checks the
     * token. On later starts it refreshes the error header, requests push registration again when
     * the same-user flag changed and, for a logged-in user, restarts the renew loop and runs the
     * forced token checks. Both paths then set the foreground flags and, in the isChaynsApp build,
     * refresh the smart client status and badges.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    private fun onAppForegrounded() {
        // Stored before anything else, so lastTimeAppForegrounded reflects every foreground event,
        // including the cold start.
        lastTimeAppForegrounded = System.currentTimeMillis()
        if (!m_isAppStart) {
            val slitteActivity = SlitteActivity.instance
            if (slitteActivity != null) {
                slitteActivity.showHideErrorHeader(
                    !NetworkUtils.isNetworkAvailable(),
                    false,
                    !(SlitteActivity.instance?.isSmartClientVisible ?: false)
                )
                if (isSamePerson(slitteActivity) != getPreference(slitteActivity, "PREF_INTERSOM_IS_SAME_USER", false)) {
                    TaskExecutor.executeAsynchronous { startService(SlitteDataService.DataIntentFactory.createDataRequestIntent(Globals.eDataTypes.PushRegistration)) }
                }
            }
            if (LoginManager.instance.isLoggedIn) {
                //Renew token, on app resume.
                LoginManager.instance.startRenewLoop(true) // even if app is backgrounded as well login might expire
                LoginManager.instance.checkTokenRenew(true)
                LoginManager.instance.checkCurrentGuardedToken() // might not expire as often so check it again
            }
        } else {
            m_isAppStart = false
            LoginManager.instance.checkTokenRenew()
        }
        isAppForeground = true
        setAppFromBackground(false)

        if (isChaynsApp) {
            if (LoginManager.instance.isLoggedIn) {
                LoginManager.instance.checkSmartClientStatus(true)
            }
            // Reads isSmartClientActive as it stands after checkSmartClientStatus returns; badges
            // are updated only for ACTIVE.
            if (LoginManager.instance.isSmartClientActive == LoginManager.SmartClientStatus.ACTIVE) {
                LoginManager.instance.updateSmartClientBadges()
            }
        }
    }
    ///EndRegion

    companion object {
        /**
         * Preference key for the install-wide random UUID that onCreate writes once.
         */
        const val PREF_BLE_SCAN_UNIQUE_DEVICE_ID = "PREF_BLE_SCAN_UNIQUE_DEVICE_ID"
        /**
         * Holds the first 24 characters of a 36-character UUID string; bleServiceUuid appends 12
         * hex digits built from the setup key.
         */
        private const val SERVICE_UUID = "7a3e7a72-5bdb-405c-bc19-"
        /**
         * lateinit: reading it before anything assigns it throws
         * UninitializedPropertyAccessException.
         */
        lateinit var LIST_DEBUG_EXTRA_RAM: ArrayList<ByteArray>
        var isDeleteBeaconNoti = false

        /**
         * use that method to get the current appMode settings as Object
         *
         * @return AppModeSettings: returns the current appMode settings from the PREF_SETTINGS_APP_MODE, otherwise default object
         */
        val appModeSettings: AppModeSettings
            get() {
                // Parsed anew with a fresh Gson on every read. A missing preference yields a
                // default AppModeSettings, while malformed JSON makes Gson throw.
                val appModeSettingsString: String? = getPreference(appContext, "PREF_SETTINGS_APP_MODE", null)
                return if (appModeSettingsString == null) {
                    AppModeSettings()
                } else Gson().fromJson(appModeSettingsString, AppModeSettings::class.java)
            }

        /**
         * @return true if there are any known bugs that make it unreasonable to use the webview cache.
         */
        fun isWebViewWithKnownCachingIssues(): Boolean {
            // Compares the number from webviewVersion with three exact values. Any other value,
            // including 0 when Chrome is missing or its version name is not numeric, gives false.
            val versionCode = webviewVersion
            // These versions have a bug which causes them to not cache or handle redirects correctly
            if (versionCode == 750377067L) {
                return true
            } else if (versionCode == 750377089L) {
                return true
            } else if (versionCode == 7503770101L) {
                return true
            }
            return false
        }

        /**
         * Rebuilt by each getMyChaynsBottomNavigationTapps call and null until the first one.
         */
        var chaynsBottomTabs: ArrayList<Tab>? = null
        /**
         * Rebuilt by each myChaynsMoreViewTapps call.
         */
        var extraTabsList: ArrayList<Tab>? = null
        /**
         * Application context set first in onCreate; most helpers below use it with !! and throw
         * while it is null.
         */
        var appContext: Context? = null
        /**
         * Built in onCreate outside the ChaynsUnityPlayer process; the setter is private, so only
         * this class replaces it.
         */
        var googleApiClient: GoogleApiClient? = null
            private set
        private var m_bIsSplashScreenGetSlitteData = false
        private var m_isAppStart = false
        @Volatile
        var isAppForeground = false
            @Synchronized get
        var setupKey: String? = null
        var isPlayStream = false

        /**
         * Stays -1 until a tapp id is assigned; reads and writes are synchronized on the
         * companion.
         */
        @Volatile
        @set:Synchronized
        @get:Synchronized
        var currentTappId = -1
        private var m_appFromBackground = false

        /* URL command callbacks */
        private var m_urlTappsCallbacks: SparseArray<String?>? = null
        /**
         * Created lazily by addTappURLParam, as m_urlTappsCallbacks is by addTappCallback; until
         * then every lookup returns null.
         */
        private var m_urlTappsParams: SparseArray<String?>? = null
        /**
         * Memo for isChaynsApp; null means it has not been computed yet.
         */
        private var isChaynsAppCache: Boolean? = null
        var isCustomTabsOpened = false
        var isShownBeaconNoti = false
            private set
        /**
         * Filled by deviceLanguage on the first read and never refreshed.
         */
        private var m_sDeviceLanguage: String? = null
        /**
         * In-memory copy that defaultServer uses only when PREF_LAST_DAVID3_SERVER is missing.
         */
        private var defaultServerSiteId: String? = null
        /**
         * Number of minimum-width items that fit the screen; written by
         * getMyChaynsBottomNavigationTapps and read by myChaynsMoreViewTapps.
         */
        var maxNumberOfItems = 0
            private set
        /**
         * Layout numbers from the last getMyChaynsBottomNavigationTapps call; restSpace is
         * negative when the tabs do not all fit.
         */
        private var screenWidth = 0
        private var minItemWidth = 0
        private var restSpace = 0

        /**
         * Key (DAVID_SERVERS_LIST) and preferences file name (DAVID_SERVERS) under which
         * saveDavidServersPref stores serversMap as JSON.
         */
        var DAVID_SERVERS_LIST = "DAVID_SERVERS_LIST"
        var DAVID_SERVERS = "DAVID_SERVERS"
        /**
         * Empty until setDavidServers runs; while it is empty, getDefaultDavidServerUrls falls
         * back to the stored JSON.
         */
        var serversMap: Map<String, String> = HashMap()

        private val TAG = SlitteApp::class.java.name

        /**
         * Overwritten on every webviewVersion read, including with 0 when the lookup fails.
         */
        private var webviewVersionCode: Long = 0

        /**
         * -2 is the value that setCurrentScreenOrientation treats as following the device rotation
         * setting.
         */
        var currentScreenOrientation = -2

        /**
         * Wall-clock milliseconds of the latest process ON_START; 0 until the first one.
         */
        var lastTimeAppForegrounded: Long = 0L
            private set

        /**
         * checks if we have a value stored in the preferences
         */
        var isEnableSlidingQrScanner: Boolean? = null
            get() {
                // Read from the preference only once, with isChaynsApp as the default. The setter
                // needs a non-null value, because the !! throws on null, and writes it through to
                // the preference.
                if (field == null) {
                    field = getPreference(appContext, "PREF_ENABLE_SLIDING_SCANNER", /* default value is true for chayns app users and false for non chayns app users */
                        isChaynsApp)
                }
                return field
            }
            set(pEnableSlidingQrScanner) {
                field = pEnableSlidingQrScanner
                setPreference(appContext, "PREF_ENABLE_SLIDING_SCANNER", pEnableSlidingQrScanner!!)
            }

        /**
         * returns the google play services version code for the current device
         *
         * @return code play services version for the current device
         */
        val googlePlayServiceVersion: Int
            get() {
                val googleAPI = GoogleApiAvailability.getInstance()
                // Returns the installed Play services APK version through GoogleApiAvailability;
                // appContext must be set.
                return googleAPI.getApkVersion(appContext!!)
            }

        /**
         * @return true if current device is an amazon device
         */
        fun isAmazonDevice(): Boolean {
            // True when the manufacturer is amazon in any case, or when the installer is the
            // Amazon Appstore package; with no appContext, only the manufacturer counts.
            val amazonDevice = Build.MANUFACTURER.equals("amazon", ignoreCase = true)
            val packageManager = appContext?.packageManager
            val installerPackageName = packageManager?.getInstallerPackageName(appContext!!.packageName)
            val fromAmazonAppStore = installerPackageName != null && installerPackageName.equals("com.amazon.venezia", ignoreCase = true)
            return amazonDevice || fromAmazonAppStore
        }

        /**
         * checks which branch we build
         *
         * @return true if branch is development or hockeyApp
         */
        val isDebug: Boolean
            get() {
                // Matches by substring after lower-casing, so a build type such as debugStaging
                // also counts; release gives false.
                val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
                return buildType.contains("hockeyapp") || buildType.contains("debug")
            }

        /**
         * checks which branch we build
         *
         * @return true if branch is development
         */
        fun isDevelopment(): Boolean {
            // Narrower than isDebug: only build types containing debug count, and hockeyapp builds
            // do not.
            val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
            return buildType.contains("debug")
        }

        val isBluetoothOn: Boolean
            /**
             * checks if the bluetooth is turned on
             *
             * @return true if it turned on
             */
            get() {
                // False when the device has no adapter, lacks the BLE feature or appContext is
                // null; otherwise it returns the adapter's enabled state.
                val adapter: BluetoothAdapter? = BluetoothAdapter.getDefaultAdapter()
                if (adapter == null) {
                    return false
                }
                val hasBLE = appContext?.packageManager?.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) == true
                return if (hasBLE) {
                    adapter.isEnabled
                } else false
            }

        val isChaynsApp: Boolean
            /**
             * Checks if current application identifier is mychayns
             *
             * @return true if current application identifier is mychayns
             */
            get() {
                // Computed once from the locationid integer resource. A read while appContext is
                // null stores false, and later reads keep returning it.
                if (isChaynsAppCache != null) {
                    return isChaynsAppCache == true
                }
                val context = appContext
                val resources: Resources? = context?.resources
                isChaynsAppCache = resources != null && resources.getInteger(R.integer.locationid) == 378
                return isChaynsAppCache == true
            }

        val isProductDevice: Boolean
            /**
             * checks if the device is one of our product phones
             *
             * @return true if current phone is an gems phone
             */
            get() {
                // isKnownDeviceId skips empty and null entries, so only the non-empty ids can
                // match.
                return isKnownDeviceId("f1b125f1ff77ad0c", "53386b9c435c8339", "", "fcd53a4eac697e16", "3e60a972c6b1f52a")
            }

        val isInstalledFromStore: Boolean
            /**
             * determines if this app has been installed through either google playstore or amazon appstore
             *
             * @return true if the app was installed over playstore or amazon appstore
             */
            get() {
                var installer: String?
                try {
                    // A failed lookup counts as no installer and gives false, as does any
                    // installer other than the Play Store or the Amazon Appstore.
                    installer = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                } catch (e: Exception) {
                    e.printStackTrace()
                    installer = null
                }
                return (installer != null) && installer.contains("com.android.vending") || installer != null && installer.contains("com.amazon.venezia")
            }
        val storePackageName: String?
            /**
             * read out the source package name that installed the app
             *
             * @return app installer name
             */
            get() {
                var installer: String? = null
                try {
                    // From API 30 the installing package comes from getInstallSourceInfo, and
                    // older releases use getInstallerPackageName. Any exception, such as an
                    // unknown package, leaves the result null.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        val installInfo = appContext?.packageManager?.getInstallSourceInfo(appContext!!.packageName)
                        if (installInfo != null) {
                            installer = installInfo.installingPackageName
                        }
                    } else {
                        installer = appContext?.packageManager?.getInstallerPackageName(appContext!!.packageName)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                return installer
            }

        /**
         * checks if a devices google play services are available
         *
         * @return true if available
         */
        val isGooglePlayServicesAvailable: Boolean
            get() {
                val googleAPI = GoogleApiAvailability.getInstance()
                // Only ConnectionResult.SUCCESS counts; a state such as a required update reports
                // false.
                return googleAPI.isGooglePlayServicesAvailable(appContext!!) == ConnectionResult.SUCCESS
            }

        /**
         * checks if the client is an active connection to the server
         *
         * @return true if connected
         */
        val isGoogleApiClientConnected: Boolean
            get() = googleApiClient?.isConnected == true

        val isAppFromBackground: Boolean
            get() = m_appFromBackground

        /**
         * Checks if the user has enabled highTextContrast in device Accessibility settings.
         *
         * @see [developer.android.com](https://developer.android.com/reference/android/view/accessibility/AccessibilityManager)
         */
        fun isHighTextContrastEnabled(): Boolean {
            // Finds a public method named isHighTextContrastEnabled on the AccessibilityManager
            // class by reflection and invokes the first match. A non-Boolean result, no such
            // method, or an IllegalAccessException or InvocationTargetException all give false.
            val accessibilityManager: AccessibilityManager = appContext!!.getSystemService(Context.ACCESSIBILITY_SERVICE) as AccessibilityManager
            val methods = accessibilityManager.javaClass.methods
            try {
                for (aMethod in methods) {
                    if (aMethod.name == "isHighTextContrastEnabled") {
                        val invokeObject = aMethod.invoke(accessibilityManager)
                        return if (invokeObject is Boolean) {
                            invokeObject
                        } else {
                            false
                        }
                    }
                }
            } catch (illegalAccessException: IllegalAccessException) {
                // boolean will not be changed
            } catch (invocationTargetException: InvocationTargetException) {
                // boolean will not be changed
            }
            return false
        }

        fun setAppFromBackground(_value: Boolean) {
            // Keeps the in-memory flag read by isAppFromBackground and the
            // PREF_APP_APP_FROM_BACKGROUND preference in step.
            m_appFromBackground = _value
            setPreference(appContext, "PREF_APP_APP_FROM_BACKGROUND", _value)
        }

        /**
         * determines if we are running on a specific tablet size or device
         *
         * @return true if device is tablet
         */
        val isTablet: Boolean
            get() = appContext?.resources?.getBoolean(R.bool.isTablet) ?: false

        fun getUACGroups(): ArrayList<UACGroup>? {
            // Null when the session is null; LoginManager.instance itself must exist.
            return LoginManager.instance!!.tobitSession?.uacGroups
        }

        val appCenterAppSecret: String
            get() {
                if (!isDebug) {
                    return "YOUR_APP_CENTER_APP_SECRET"
                }
                return appContext!!.getString(R.string.app_center_app_secret)
            }

        /**
         * builds the iconify font & styleIcon and returns the bitmap for it.
         *
         * @param _iconName for the Iconify icon
         * @param withShadow true or false if the drawable has a shadow
         * @param iconStyle for the Iconify icon style
         * @return a rendered bitmap for the tab
         */
        fun faIconAsBitmap(_iconName: String?, withShadow: Boolean, iconStyle: Iconify.FAIconStyle?): Bitmap? {
            // Renders a square bitmap whose side is the bottom_navigation_icon_width dimension.
            // The isChaynsApp build always draws white. Otherwise a stored PREF_DARK_MODE_TEST
            // overrides the theme mode: dark with high text contrast gives black, light with high
            // contrast gives white, and the remaining cases use the body text color. Any exception
            // is printed, and the bitmap is returned as far as it got, which is null if creation
            // failed.
            var bitmap: Bitmap? = null
            try {
                // load local content to set the style
                val resources = appContext!!.resources
                val bitmapWidth = resources.getDimensionPixelSize(R.dimen.bottom_navigation_icon_width)
                val bitmapHeight = bitmapWidth // for now this is ok.
                bitmap = bitmapWidth.let { Bitmap.createBitmap(it, bitmapHeight, Bitmap.Config.ARGB_8888) }
                val faIcon = FAIconManager.getInstance(appContext).getFAIcon(_iconName)

                // we currently only need to cover the specific contraust state for material and modem layout
                // since we can assume that there is one bitmap per tapp and retrieving the current theme requieres quite hard changes
                var iconColor = Color.WHITE
                if (!isChaynsApp) {
                    var isDarkMode = SettingsManager.getINSTANCE(appContext).themeMode
                    if (Preferences.exists(appContext, "PREF_DARK_MODE_TEST")) {
                        isDarkMode = if (Preferences.getPreference(appContext, "PREF_DARK_MODE_TEST", false)) {
                            ColorManager.MODE.DARK
                        } else {
                            ColorManager.MODE.LIGHT
                        }
                    }
                    val isHighTextContrastEnabled = isHighTextContrastEnabled()
                    if (isDarkMode === ColorManager.MODE.DARK) {
                        iconColor = if (isHighTextContrastEnabled) {
                            Color.BLACK
                        } else {
                            ColorManager.getINSTANCE().getBodyText()
                        }
                    } else if (isHighTextContrastEnabled) {
                        iconColor = Color.WHITE
                    } else {
                        iconColor = ColorManager.getINSTANCE().getBodyText()
                    }
                }
                val fDrawable = FAIconManager.getInstance(appContext).getIconDrawable(appContext, faIcon, iconStyle, resources.getDimension(R.dimen.bottom_navigation_icon_width).toInt(), resources.getDimension(R.dimen.bottom_navigation_icon_height).toInt(), iconColor, withShadow, 0)
                val canvas = Canvas(bitmap!!)
                fDrawable!!.draw(canvas)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return bitmap
        }

        /**
         * Upper-cases the first letter of the string and the first letter after each whitespace;
         * digits and punctuation do not reset the flag. Example: abc 2-de becomes Abc 2-De.
         */
        private fun capitalize(s: String): String {
            if (TextUtils.isEmpty(s)) {
                return s
            }
            val arr = s.toCharArray()
            var capitalizeNext = true
            val phrase = StringBuilder()
            for (c in arr) {
                if (capitalizeNext && Character.isLetter(c)) {
                    phrase.append(Character.toUpperCase(c))
                    capitalizeNext = false
                    continue
                } else if (Character.isWhitespace(c)) {
                    capitalizeNext = true
                }
                phrase.append(c)
            }
            return phrase.toString()
        }

        fun getDavid3UserAgent(withInternal: Boolean): String {
            val userAgentString = StringBuilder()
            // The same fixed number is used as version and as build. Example:
            // david3smartclient/1073 (App; Abc X1; Android 13; Build 1073), with internal appended
            // for hockeyapp or debug builds when withInternal is true.
            val version = 1073
            userAgentString.append("david3smartclient/").append(version).append(" (App; ").append(deviceName).append("; Android ").append(Build.VERSION.RELEASE).append("; Build ").append(version).append(")")
            var endUserAgentString = userAgentString.toString()
            if (!withInternal) {
                return endUserAgentString
            } else {
                val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
                if (buildType.contains("hockeyapp") || buildType.contains("debug")) {
                    endUserAgentString += " internal"
                }
            }
            return endUserAgentString
        }

        fun getUserAgent(isChaynsApp: Boolean): String {
            val appName = if (isChaynsApp) {
                "mychayns/"
            } else {
                "chayns/"
            }
            val version = StaticMethods.getVersionCode(appContext)
            // Example: a build with isChaynsApp false, version code 5000, locationid 10 and siteID
            // 12345-67890 gives chayns/5000 (App; 10; 12345-67890), with internal appended for
            // hockeyapp or debug builds.
            var endUserAgentString = appName + version + " (App; " + appContext!!.resources.getInteger(R.integer.locationid) + "; " + siteID + ")"
            val buildType = BuildConfig.BUILD_TYPE.lowercase(Locale.ROOT)
            if (buildType.contains("hockeyapp") || buildType.contains("debug")) {
                endUserAgentString += " internal"
            }
            return endUserAgentString
        }

        /**
         * Picks the prefix through the memoized isChaynsApp.
         */
        val userAgent: String
            get() = getUserAgent(isChaynsApp)

        val appName: String
            get() = Companion.appContext?.getString(R.string.app_name) ?: ""

        val deviceLanguage: String?
            get() {
                Log.v(TAG, "getDeviceLanguage")
                // Cached on the first read, so later changes of the default locale are not
                // reflected here.
                if (m_sDeviceLanguage == null) {
                    m_sDeviceLanguage = Locale.getDefault().displayLanguage
                }
                return m_sDeviceLanguage
            }

        val deviceName: String
            get() {
                val manufacturer = Build.MANUFACTURER
                val model = Build.MODEL
                // The prefix check is case-sensitive. Example: manufacturer abc with model abc X1
                // gives Abc X1, and with model X1 also gives Abc X1.
                return if (model.startsWith(manufacturer)) {
                    capitalize(model)
                } else {
                    capitalize(manufacturer) + " " + model
                }
            }

        val installerSource: String?
            get() {
                var installer: String?
                try {
                    if (appContext?.packageName != null) {
                        installer = appContext!!.packageManager.getInstallerPackageName(appContext!!.packageName)
                    } else {
                        installer = null
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    installer = null
                }
                // Maps the installer to a short source tag: no installer gives cloud, the Play
                // Store gives null, the Amazon Appstore gives amazon, and anything else gives its
                // package name.
                return if (installer == null) {
                    // no installer, e.g. installed from Android-Studio
                    "cloud"
                } else if (installer.contains("com.android.vending")) {
                    //                    Google PlayStore Selected installer package name
                    null
                } else if (installer.contains("com.amazon.venezia")) {
                    //                    Amazon Appstore
                    "amazon"
                } else {
                    installer
                }
            }

        /**
         * Joins the site_id1 and site_id2 string resources with a hyphen; while appContext is
         * null, the template renders both parts as null.
         */
        val siteID: String
            get() = "${appContext?.getString(R.string.site_id1)}-${appContext?.getString(R.string.site_id2)}"

        val defaultServer: String
            get() {
                // The preference comes first, then the in-memory value from setDefaultServer, and
                // finally an empty string.
                var returnString = getPreference(appContext, "PREF_LAST_DAVID3_SERVER", null)
                if (returnString == null) {
                    returnString = defaultServerSiteId
                    if (returnString == null) {
                        returnString = ""
                    }
                }
                return returnString
            }

        fun setDefaultServer(server: String?) {
            // Writes the value both to memory and to PREF_LAST_DAVID3_SERVER, which defaultServer
            // reads first.
            defaultServerSiteId = server
            setPreference(appContext, "PREF_LAST_DAVID3_SERVER", server)
        }

        /**
         * Returns the package name of the browser to open links with, chrome if it is installed and enabled
         */
        val defaultBrowser: String?
            get() {
                val browserList = LogData()
                // Returns com.android.chrome when Chrome is installed and enabled. Otherwise it
                // queries the handlers of an https VIEW intent and returns the first package that
                // is not this app, or null when there is none. A failure reading Chrome's package
                // info is only logged as a warning and treated as not installed.
                var default: String? = "com.android.chrome"
                val pm = appContext!!.packageManager
                var defaultChromeInformation: PackageInfo? = null
                try {
                    defaultChromeInformation = pm.getPackageInfo("com.android.chrome", 0)
                } catch (ignore: Exception) {
                    Log.w(TAG, "Could not get chrome as default browser")
                }
                if (defaultChromeInformation == null || !defaultChromeInformation.applicationInfo.enabled) {
                    browserList.add("defaultChrome", false)
                    val flags = PackageManager.MATCH_DEFAULT_ONLY
                    val arlBrowser: List<ResolveInfo> = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://google.de")), flags)
                    val currentApp = appContext?.packageName
                    for (info in arlBrowser) {
                        if (info.activityInfo.packageName != currentApp) {
                            return info.activityInfo.packageName
                        }
                        val arlQueryBrowser: List<ResolveInfo> = pm.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("https://google.de")), flags)
                        for (queryInfo in arlQueryBrowser) {
                            if (queryInfo.activityInfo.packageName != currentApp) {
                                return queryInfo.activityInfo.packageName
                            }
                        }
                        return null
                    }
                    return null
                } else {
                    browserList.add("defaultChrome", true)
                }
                return default
            }

        /**
         * determines if autorotation is turned on / off
         *
         * @param pCurrentActivity
         * @return true if it is turned on
         */
        fun isDeviceRotationEnabled(pCurrentActivity: Activity?): Boolean {
            if (pCurrentActivity == null) {
                return false
            }
            // An ACCELEROMETER_ROTATION value of 1 means auto-rotate is on; a missing setting or a
            // null activity gives false.
            return try {
                (Settings.System.getInt(pCurrentActivity.contentResolver, Settings.System.ACCELEROMETER_ROTATION) == 1)
            } catch (e: Settings.SettingNotFoundException) {
                false
            }
        }

        /**
         * Set the device orientation depending on the given value
         *
         * @param pCurrentActivity for getting the orientation of the current activity
         * @param pOrientation that comes from the webview basically
         */
        fun setCurrentScreenOrientation(pCurrentActivity: Activity?, pOrientation: Int) {
            // Only -2 triggers setActivityRotation, and only when an activity is given; the value
            // is stored in every case.
            if ((pCurrentActivity != null) && (pOrientation == -2)) {
                setActivityRotation(pCurrentActivity)
            }
            currentScreenOrientation = pOrientation
        }

        /**
         * function that prompts the current device identifier to see if it maches one provided in the knownIds parameter
         *
         * @param knownIds 0-n strings for identifying the current device
         * @return true = if current device id is within knownIds
         */
        private fun isKnownDeviceId(vararg knownIds: String?): Boolean {
            // Empty knownIds or a null or empty device identifier give false. Otherwise the
            // identifier is compared with each non-empty id, ignoring case.
            if (knownIds.isEmpty()) {
                // Blame the user..
                return false
            }
            // Some devices can only be identified by their Fingerprint or their ID.
            val robustDeviceId = DeviceIdentifier.getDeviceIdentifier(appContext)
            if (robustDeviceId != null && robustDeviceId.isNotEmpty()) {
                for (id in knownIds) {
                    if (id != null && id.isNotEmpty() && robustDeviceId.equals(id, ignoreCase = true)) {
                        return true
                    }
                }
            }
            return false
        }

        fun getDefaultColorSchemeColor(): Int {
            // A theme color from the settings takes precedence. Otherwise the colorsheme integer
            // resource picks a fixed color, for example 6 gives #AC0000, and unknown values give
            // #6E6E6E. A stored PREF_COLOR_TEST replaces the result; its default is the parsed
            // color, here 0xFFAC0000.
            var colorSchemeColor = SettingsManager.getINSTANCE(Companion.appContext).themeColor
            if (colorSchemeColor == null) {
                when (appContext!!.resources.getInteger(R.integer.colorsheme)) {
                    4 -> colorSchemeColor = "#0055A4"
                    5 -> colorSchemeColor = "#37913C"
                    6 -> colorSchemeColor = "#AC0000"
                    7 -> colorSchemeColor = "#836849"
                    8 -> colorSchemeColor = "#ff811a"
                    9 -> colorSchemeColor = "#5E4883"
                    10 -> colorSchemeColor = "#707FAF"
                    11 -> colorSchemeColor = "#009EE0"
                    else -> colorSchemeColor = "#6E6E6E"
                }
            }
            return Preferences.getPreference(Companion.appContext, "PREF_COLOR_TEST", Color.parseColor(colorSchemeColor))
        }

        fun getColorSchemeID(_themeColor: Int): Int {
            // Drops the alpha byte and formats the RGB part as six upper-case hex digits, so
            // 0xFF0055A4 becomes #0055A4 and maps to 4. #ff811a still matches because the
            // comparison ignores case. Colors outside the table, including the gray fallback of
            // getDefaultColorSchemeColor, map to 1.
            val themeColorHex = String.format("#%06X", 0xFFFFFF and _themeColor)
            return when {
                themeColorHex.equals("#0055A4", ignoreCase = true) -> {
                    4
                }
                themeColorHex.equals("#37913C", ignoreCase = true) -> {
                    5
                }
                themeColorHex.equals("#AC0000", ignoreCase = true) -> {
                    6
                }
                themeColorHex.equals("#836849", ignoreCase = true) -> {
                    7
                }
                themeColorHex.equals("#ff811a", ignoreCase = true) -> {
                    8
                }
                themeColorHex.equals("#5E4883", ignoreCase = true) -> {
                    9
                }
                themeColorHex.equals("#707FAF", ignoreCase = true) -> {
                    10
                }
                themeColorHex.equals("#009EE0", ignoreCase = true) -> {
                    11
                }
                else -> {
                    1
                }
            }
        }

        val chaynsAppStatusbarColor: Int
            get() {
                try {
                    // transparent statusBar from Android O on
                    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        // The float overload of Color.argb takes alpha first, so alpha 0 gives a
                        // fully transparent color.
                        Color.argb(0.0f, 1f, 1f, 1f)
                    } else {
                        ContextCompat.getColor(appContext!!, R.color.chayn_app_statusbar_color)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // If the try block throws, the resource color is used when a context exists,
                    // and 0 otherwise.
                    return if (Companion.appContext != null) ContextCompat.getColor(Companion.appContext!!, R.color.chayn_app_statusbar_color) else 0
                }
            }

        val statusBarHeight: Int
            get() {
                // we need to get the resources id for the status
                val resourceId = appContext!!.resources.getIdentifier("status_bar_height", "dimen", "android")
                // The identifier lookup returns 0 when the system has no such dimension, and that
                // is reported as height 0.
                return if (resourceId > 0) {
                    appContext!!.resources.getDimensionPixelSize(resourceId)
                } else 0
            }

        /**
         * Uses the system resources' display metrics, not the size of any activity window.
         */
        val screenHeight: Int
            get() = Resources.getSystem().displayMetrics.heightPixels

        val huaweiServicesVersionCode: Int
            get() {
                return try {
                    // -1 means either that Huawei services are not available or that the version
                    // lookup threw.
                    if (!HuaweiMessageService.isHuaweiServicesAvailable()) {
                        -1
                    } else HuaweiMessageService.getHuaweiServicesVersionCode()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Log.e(TAG, e, "Failed getting HMS versioncode")
                    -1
                }
            }

        /**
         * when using fullstrech button on the navigation bar, its height is often set to bigger size.
         * So we need a small offset to let the submit button look ok
         */
        fun getNavigationBarOffset(activity: Activity): Int {
            var isHighNavigationBar = false
            // Converts the bar height to dp. Example: 132 px at density 2.75 is 48 dp, which is at
            // least 40 and counts as high, so no offset is returned.
            if (getNavigationBarHeight(activity) / activity.resources.displayMetrics.density >= 40) {
                isHighNavigationBar = true
            }
            // only Pixel devices without a high navigation bar get an offset of 18dp
            return if (Build.MANUFACTURER.equals("Google") && Build.MODEL.contains("Pixel", ignoreCase = true) && !isHighNavigationBar) {
                (18 * activity.resources.displayMetrics.density).toInt()
            } else 0
        }

        /**
         * calculates the height of the navigation bar
         */
        fun getNavigationBarHeight(context: Activity): Int {
            val resources = context.resources
            // The system dimension is used only when the lookup succeeds and hasNavigationBar is
            // true; otherwise the height is 0.
            val resourceId = resources?.getIdentifier("navigation_bar_height", "dimen", "android") ?: 0
            return if (resourceId > 0 && hasNavigationBar(context)) {
                context.resources?.getDimensionPixelSize(resourceId) ?: resourceId
            } else 0
        }

        /**
         * checks if the current device has a navigation bar or not
         *
         * @return true if bar is shown
         */
        fun hasNavigationBar(context: Context): Boolean {
            // Treats the bar as present when the gap between DisplayHelper's realSize and size
            // heights exceeds the status bar height. Example: real 2400, size 2232 and status bar
            // 66 give 168 > 66, so the result is true.
            val statusBarOffset = statusBarHeight
            val display = DisplayHelper(context)
            val screenSize = display.size
            val realScreenSize = display.realSize
            return realScreenSize.y - screenSize.y > statusBarOffset
        }

        /**
         * rotates the current activity based on auto rotate state
         *
         * @param activity for the current activity
         */
        fun setActivityRotation(activity: Activity?) {
            if (activity == null) {
                return
            }
            // With auto-rotate on, the sensor chooses the orientation; with it off, the current
            // orientation is locked.
            if (isDeviceRotationEnabled(activity)) {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
            } else {
                activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED
            }
        }

        /**
         * set the statusbar text color for the whole app
         *
         * @param currentActivity in order to access the decorView
         * @param isDark          if dark is turned on
         */
        fun setStatusBarTextColor(currentActivity: Activity?, isDark: Boolean) {
            if (currentActivity == null) {
                return
            }
            // Light status bar flags exist from API 23, so older releases return without change.
            // The change runs on the UI thread. Dark clears the light flag from the decor view's
            // flags and sets the result on the content view, while light sets only the light flag
            // there and replaces any other flags the content view had.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                val decorView = currentActivity.window.decorView
                currentActivity.runOnUiThread {
                    if (isDark) {
                        currentActivity.findViewById<View>(android.R.id.content).systemUiVisibility = (decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv())
                    } else {
                        currentActivity.findViewById<View>(android.R.id.content).systemUiVisibility = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    }
                }
            }
        }

        fun setStatusBarColor(currentActivity: Activity?, isDark: Boolean) {
            if (currentActivity == null) {
                return
            }
            val toolbarColor = ColorManager.getINSTANCE().getToolbar()
            // The isChaynsApp build uses the fragment background color for the given mode; other
            // builds use ColorManager's toolbar color and ignore isDark.
            setStatusBarColor(currentActivity, if (isChaynsApp) {
                if (isDark) ContextCompat.getColor(currentActivity, R.color.fragment_background_dark_mode) else ContextCompat.getColor(currentActivity, R.color.fragment_background_light_mode)
            } else {
                toolbarColor
            })
        }

        fun setStatusBarColor(currentActivity: Activity?, statusBarColor: Int) {
            if (currentActivity == null) {
                return
            }
            // Posted to the main looper, so callers on any thread can use it. Below API 23 the
            // color is not applied; only the translucent status flag is cleared.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                Handler(Looper.getMainLooper()).post { currentActivity.window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) }
            } else {
                Handler(Looper.getMainLooper()).post { currentActivity.window.statusBarColor = statusBarColor }
            }
        }

        fun isDarkModeOn(context: Context?): Boolean {
            var contextToCheck: Context? = context
            if (contextToCheck == null) {
                // Without a context, appContext is used, and without either the result is false.
                contextToCheck = appContext ?: return false
            }
            // While IntercomThreadActivity is shown over SlitteActivity, that activity's
            // configuration decides.
            if (contextToCheck is SlitteActivity && IntercomThreadActivity.instance?.isShown == true) {
                contextToCheck = IntercomThreadActivity.instance
            }
            // True only in the isChaynsApp build, with PREF_ENABLE_SYSTEMCOLORMODE on (default
            // true) and night mode set in the chosen context's configuration.
            return isChaynsApp && getPreference(appContext, "PREF_ENABLE_SYSTEMCOLORMODE", true) && contextToCheck?.resources?.configuration?.uiMode?.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }

        fun setNavigationBarColor(activity: Activity, isDark: Boolean) {
            // Change the navigation bar's color
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                var color = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_light_mode)
                var flags = 0
                // Dark colors apply only to the isChaynsApp build, and every other case gets the
                // light color and light navigation icons. Assigning flags replaces all
                // systemUiVisibility flags on the decor view, so a dark call also clears any light
                // status bar flag set there.
                if (isChaynsApp && isDark) {
                    color = ContextCompat.getColor(activity, R.color.custom_bootom_nav_bar_background_dark_mode)
                } else {
                    flags = View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                }
                // Change the navigation bar's icon color using flags
                activity.window.decorView.systemUiVisibility = flags
                activity.window.setNavigationBarColor(color)
            }
        }

        fun checkGooglePlayAvailability(): Boolean {
            val googleAPI = GoogleApiAvailability.getInstance()
            // appContext must be set, because the !! throws otherwise; the warning is logged only
            // during the cold start.
            if (googleAPI.isGooglePlayServicesAvailable(Companion.appContext!!) == ConnectionResult.SUCCESS) {
                return true
            }
            if (m_isAppStart) {
                Log.w(TAG, "Missing Google Play Services")
            }
            return false
        }

        /**
         * Sends Custom Tab Intent to open link within a chrome browser window
         *
         * @param context WebContext
         * @param addBundle boolean
         * @param url to open
         */
        fun openCustomTabIntent(context: Context?, addBundle: Boolean, url: String?) {
            // A missing context, URL or appContext only logs an error, and nothing is opened.
            if (context == null || TextUtils.isEmpty(url) || appContext == null) {
                Log.e(TAG, "openCustomTabIntent - missing params")
                return
            }
            val customTabLogData = LogData().add("url", url).add("addBundle", addBundle)
            try {
                // The tab gets ColorManager's toolbar color, the app's back arrow drawable as
                // close button, a visible title, sharing and URL bar hiding.
                val builder = CustomTabsIntent.Builder(null)
                builder.setToolbarColor(ColorManager.getINSTANCE().toolbar)
                val image = BitmapFactory.decodeResource(context.resources, R.drawable.ic_arrow_back)
                builder.setCloseButtonIcon(image)
                builder.setShowTitle(true)

                // TODO: check if this actually does something
                builder.setShareState(CustomTabsIntent.SHARE_STATE_ON)
                builder.setUrlBarHidingEnabled(true)
                val customTabsIntent = builder.build()
                // The bearer header is added only when addBundle is true and a current token
                // exists; Browser.EXTRA_HEADERS hands it to the browser with the request.
                if (addBundle) {
                    val headers = Bundle()
                    if (LoginManager.instance.currentToken != null) {
                        headers.putString("Authorization", "Bearer " + LoginManager.instance.currentToken)
                        customTabsIntent.intent.putExtra(Browser.EXTRA_HEADERS, headers)
                    }
                }

                // When defaultBrowser names a package, the intent is limited to it; otherwise the
                // system picks the handler.
                val currentDefault = defaultBrowser
                if (currentDefault != null) {
                    customTabsIntent.intent.setPackage(currentDefault)
                    customTabsIntent.launchUrl(context, Uri.parse(url!!))
                } else {
                    customTabsIntent.launchUrl(context, Uri.parse(url!!))
                }
                // Set only after launchUrl returns, so a failed launch, such as one with no
                // matching activity, leaves the flag unchanged and is only logged.
                isCustomTabsOpened = true
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "Failed openCustomTabIntent", customTabLogData)
            }
        }

        fun resetTimeStamps() {
            val context = appContext
            // Sets the TabManager timestamp and each listed timestamp preference to 0; onCreate
            // calls this together with clearCache when the app version or language has changed.
            TabManager.getINSTANCE().setTimestamp(0)
            val prefSetZero = 0
            setPreference(context, "background_picture_timestamp", prefSetZero)
            setPreference(context, "PREF_ALBUMS_TIMESTAMP", prefSetZero)
            setPreference(context, "PREF_MYCHAYNS_PUSH_TIMESTAMP", prefSetZero)
            setPreference(context, "app_background_timestamp", prefSetZero)
            setPreference(context, "PREFERENCES_LAST_CHECKIN_TIMESTAMP", prefSetZero)
            setPreference(context, "PREFERENCES_SECOND_LAYER_PICTURE_TIMESTAMP", prefSetZero)
            setPreference(context, "PREFERENCES_SPLASHSCREEN_PICTURE_BRANDING_TIMESTAMP", prefSetZero)
            setPreference(context, "splashscreen_picture_timestamp", prefSetZero)
            setPreference(context, "PREFERENCES_TAPP_TITLE_VIDEO_TIMESTAMPS", prefSetZero)
            setPreference(context, "PREFERENCES_TAPP_SECOND_LAYER_IMAGE_TIMESTAMPS", prefSetZero)
        }

        /**
         * Delete all files inside the given directory.
         *
         * @return The number of deleted files
         */
        private fun clearCacheFolder(dir: File): Int {
            // Works depth first: a subdirectory is emptied by the recursive call and then deleted
            // itself. Example: a folder holding file a and subfolder s with file b returns 3 (b,
            // s, a). The folder passed in is kept. If listFiles returns null, the exception is
            // caught and logged, and the count so far is returned.
            if (!dir.isDirectory()) {
                return 0
            }
            var deleteCount = 0
            try {
                for (file in dir.listFiles()) {
                    if (file.isDirectory()) deleteCount += clearCacheFolder(file)
                    if (file.delete()) {
                        deleteCount++
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, String.format("Failed to delete cache folder, error %s", e.message))
            }
            return deleteCount
        }

        /**
         * Delete the web storage and all files inside the ServiceWorker and the app's cache directory
         *
         * @see .clearCacheFolder
         */
        fun clearCache() {
            // Context.dataDir exists from API 24 on, so older releases keep their caches.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                return
            }
            try {
                // WebStorage data is deleted first, then the files under app_webview/Service
                // Worker and in the cache directory; the folders themselves remain. Any failure is
                // only logged.
                WebStorage.getInstance().deleteAllData()
                // TODO: don't hardcode this
                var dirPrivate: File? = appContext!!.dataDir
                dirPrivate = File("${dirPrivate!!.path}/app_webview/Service Worker/")
                clearCacheFolder(dirPrivate)
                clearCacheFolder(appContext!!.cacheDir)
            } catch (e: Exception) {
                Log.e(TAG, e, "Failed to clean the cache")
            }
        }

        fun createException() {
            // Always throws a NullPointerException after a verbose log entry, so it never returns
            // normally.
            Log.v(TAG, "createException")
            throw NullPointerException()
        }

        /**
         * version code of the installed chrome, the version name without dots
         */
        val webviewVersion: Long
            get() {
                val pm = appContext!!.packageManager
                try {
                    val pInfo: PackageInfo = pm.getPackageInfo("com.android.chrome", 0)
                    val versionName = pInfo.versionName
                    // Removes the dots from Chrome's version name and parses the remaining digits,
                    // for example 1.2.3 becomes 123. A missing Chrome package or a non-numeric
                    // name gives 0.
                    val webviewVersionClean = versionName.replace(".", "").trim { it <= ' ' }
                    webviewVersionCode = webviewVersionClean.toLong()
                } catch (nfe: Exception) {
                    webviewVersionCode = 0L
                }
                return webviewVersionCode
            }

        /**
         * prompt this method to check if the WebView itself is capable for debugging
         * also include the hidden UACGroup for testing and for all debug apps
         *
         * @return true if WebView is debuggable
         */
        fun canWebViewDebugging(): Boolean {
            // Hockeyapp and debug builds are always debuggable. Otherwise the user must be in
            // group id 22847 or in a group named Developers in any case. With no group list, the
            // build type alone decides.
            var debuggable = isDebug
            val uacGroupsList = getUACGroups()
            if (uacGroupsList == null) {
                return debuggable
            }
            if (uacGroupsList.size > 0) {
                for (group in uacGroupsList) {
                    if (group.groupID == 22847 || group.groupName.equals("Developers", true)) {
                        debuggable = true
                        break
                    }
                }
            }
            return debuggable
        }

        @JvmOverloads
        fun isInUACGroup(_uacGroupID: Int, _checkActive: Boolean = false): Boolean {
            val uacGroups = getUACGroups() ?: return false
            if (uacGroups.size > 0) {
                for (group in uacGroups) {
                    if (group.groupID == _uacGroupID) {
                        return if (_checkActive) {
                            group.isActive()
                        } else {
                            true
                        }
                    }
                }
            }
            return false
        }

        /**
         * checks if the user is in a selected UAC group
         *
         * @param _uacGroup UAC-GroupName
         * @return true if user contains the group
         */
        fun isInUACGroup(_uacGroup: String?): Boolean {
            // Matches the group name ignoring case; a null name matches no group.
            val uacGroups = getUACGroups() ?: return false
            if (uacGroups.size > 0) {
                for (group in uacGroups) {
                    if (group.groupName.equals(_uacGroup, true)) {
                        return true
                    }
                }
            }
            return false
        }

        fun setShowBeaconNoti(_value: Boolean) {
            // Public setter for isShownBeaconNoti, whose property setter is private.
            isShownBeaconNoti = _value
        }

        fun getTappCallbacks(tappId: Int): String? {
            // Returns all callbacks stored for the tapp as one semicolon-separated string, or
            // null.
            return if (m_urlTappsCallbacks != null) m_urlTappsCallbacks!![tappId] else null
        }

        fun removeTappCallbacks(tappId: Int) {
            // Removes every callback of the tapp at once.
            m_urlTappsCallbacks?.delete(tappId)
        }

        fun addTappCallback(tappId: Int, callback: String) {
            if (m_urlTappsCallbacks == null) m_urlTappsCallbacks = SparseArray()
            val tappCallbacks = if (m_urlTappsCallbacks == null) null else m_urlTappsCallbacks!![tappId]
            // A further callback is appended after a semicolon, so adding a and then b for tapp 5
            // stores a;b. Duplicates are not checked.
            if (tappCallbacks == null) m_urlTappsCallbacks?.put(tappId, callback) else m_urlTappsCallbacks?.put(tappId, "$tappCallbacks;$callback")
        }

        fun getTappURLParam(_tappID: Int): String? {
            return m_urlTappsParams?.get(_tappID)
        }

        fun removeTappURLParam(_tappID: Int) {
            m_urlTappsParams?.delete(_tappID)
        }

        fun addTappURLParam(_tappID: Int, _param: String?) {
            var param = _param
            val existingParam = getTappURLParam(_tappID)
            if (existingParam != null) {
                // Skips the new parameter when its text without ? and & already appears in the
                // existing text without them. Example: existing a=1&b=2 becomes a=1b=2, so b=2 is
                // skipped. The match is by substring.
                val testString = existingParam.replace("?", "").replace("&", "")
                val newParam = (param?.replace("?", ""))?.replace("&", "")
                if (newParam != null && testString.contains(newParam)) {
                    return
                }
            }
            if (m_urlTappsParams == null) m_urlTappsParams = SparseArray()
            if (param?.length ?: 0 > 0) {
                // One leading ? and then one leading & are removed before storing. Example: ?a=1
                // is stored as a=1, and a later &c=3 gives a=1&c=3.
                if (param != null && param.startsWith("?")) param = param.substring(1)
                if (param != null && param.startsWith("&")) param = param.substring(1)
            }
            val tappParam = m_urlTappsParams?.get(_tappID)
            if (tappParam == null) m_urlTappsParams?.put(_tappID, param) else m_urlTappsParams?.put(_tappID, "$tappParam&$param")
        }

        /**
         * An interrupt ends the wait early and is only printed.
         */
        fun sleep(millis: Int) {
            try {
                Thread.sleep(millis.toLong())
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        fun bleServiceUuid(): String? {
            // Only a setup key of exactly six characters gives a UUID. Each character becomes the
            // hex of its code, which is two digits for codes 0x10 to 0xFF, so ABC123 appends
            // 414243313233 and the 24-character prefix grows to 36.
            if (setupKey != null && setupKey!!.length == 6) {
                return SERVICE_UUID + toAscii(setupKey!!)
            }
            return null
        }

        private fun toAscii(str: String): String {
            val sb = StringBuilder()
            for (c in str.toCharArray()) {
                sb.append(Integer.toHexString(c.code))
            }
            return sb.toString()
        }

        fun getScreenWidth(): Int {
            // Width of the whole display from the system resources; the private overload below
            // measures the activity window instead.
            return Resources.getSystem().displayMetrics.widthPixels
        }

        /**
         * builds the list of tapps shown in the bottom navigation and calculates how many items fit into the screen width
         */
        fun getMyChaynsBottomNavigationTapps(defaultGroupId: Int?): ArrayList<Tab>? {
            // Rebuilds the bottom list in a fixed order: the info center tapp first with its text
            // hidden, the DAVID3 inbox tab when PREF_DAVID3_AVAILABLE is true, and tapps 251441
            // and 250357. Next come the chaynsID tapp and tapp 250359, then tapp 599952 and
            // finally a settings tab with id -600. Tapps that TabManager does not know are left
            // out. SlitteActivity.instance must exist, because the !! throws otherwise.
            chaynsBottomTabs = ArrayList()
            val context = appContext
            val firstTapp = TabManager.getINSTANCE().getTapp(NewURLFragment.infoCenterTappId)
            if (firstTapp != null) {
                firstTapp.setShowText(false)
                chaynsBottomTabs?.add(0, firstTapp)
            }
            if (getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                val david3Tab = Tab()
                david3Tab.setTappID(appContext!!.resources.getInteger(R.integer.david3_tappid))
                david3Tab.setText(context!!.getString(R.string.smartclient_inbox))
                david3Tab.setIcon("ts-david3")
                david3Tab.setIconStyle(1)
                chaynsBottomTabs?.add(david3Tab)
                // The inbox tab is also registered with TabManager, so it can be looked up by its
                // id like the other tapps.
                TabManager.getINSTANCE().addTab(david3Tab)
            }
            val tapp251441 = TabManager.getINSTANCE().getTapp(251441)
            if (tapp251441 != null) {
                chaynsBottomTabs?.add(tapp251441)
            }
            val tapp250357 = TabManager.getINSTANCE().getTapp(250357)
            if (tapp250357 != null) {
                chaynsBottomTabs?.add(tapp250357)
            }
            val tapp250359 = TabManager.getINSTANCE().getTapp(250359)
            val chaynsTab = Tab()
            chaynsTab.setTappID(-600)
            chaynsTab.setIcon("ts-chayns")
            // The chaynsID tapp is looked up as -2 first and as 552789 second;
            // myChaynsMoreViewTapps uses the same order.
            var chaynsIdTab = TabManager.getINSTANCE().getTapp(-2)
            if (chaynsIdTab == null) {
                chaynsIdTab = TabManager.getINSTANCE()?.getTapp(552789)
            }
            if (chaynsIdTab != null) {
                // A text without a dot is replaced by chayns.ID on the object TabManager returned.
                if (chaynsIdTab.text.indexOf(".") == -1) {
                    chaynsIdTab.setText("chayns.ID")
                }
                chaynsTab.setTappID(chaynsIdTab.tappID)
            }
            if (getPreference(appContext, "PREF_DAVID3_AVAILABLE", false)) {
                // With DAVID3 available, the chaynsID tapp comes before 250359; otherwise it comes
                // after it.
                if (chaynsIdTab != null) {
                    chaynsBottomTabs?.add(chaynsIdTab)
                }
                if (tapp250359 != null) {
                    chaynsBottomTabs?.add(tapp250359)
                }
            } else {
                if (tapp250359 != null) {
                    chaynsBottomTabs?.add(tapp250359)
                }
                if (chaynsIdTab != null) {
                    chaynsBottomTabs?.add(chaynsIdTab)
                }
            }
            val tapp599952 = TabManager.getINSTANCE().getTapp(599952)
            if (tapp599952 != null) {
                chaynsBottomTabs?.add(tapp599952)
            }
            val settingsTab = Tab()
            settingsTab.setTappID(-600)
            settingsTab.setText(context?.getString(R.string.settings))
            settingsTab.setIconStyle(0)
            settingsTab.setIcon("fa-cog")
            chaynsBottomTabs?.add(settingsTab)

            val slitteActivity = SlitteActivity.instance!!
            screenWidth = getScreenWidth(slitteActivity)
            // Each item needs at least 70 dp. Example: a 1080 px window at density 2.75 gives
            // minItemWidth 192 and maxNumberOfItems 5 (1080 / 192 = 5.6); with 7 tabs, restSpace
            // is 1080 - 1344 = -264.
            minItemWidth = (70 * Resources.getSystem().displayMetrics.density).toInt()
            restSpace = screenWidth - minItemWidth * chaynsBottomTabs?.size!!
            maxNumberOfItems = (screenWidth.toFloat() / minItemWidth).toInt()
            return chaynsBottomTabs
        }

        /**
         * screen width from the window metrics without the system bar insets
         */
        private fun getScreenWidth(activity: Activity): Int {
            return when {
                // From API 30 the width is the window bounds minus the left and right system bar
                // insets; older releases use the default display's widthPixels.
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
                    val windowMetrics = activity.windowManager.currentWindowMetrics
                    val insets = windowMetrics.windowInsets.getInsetsIgnoringVisibility(WindowInsets.Type.systemBars())
                    windowMetrics.bounds.width() - insets.left - insets.right
                }

                else -> {
                    val displayMetrics = DisplayMetrics()
                    activity.windowManager.defaultDisplay.getMetrics(displayMetrics)
                    displayMetrics.widthPixels
                }
            }
        }

        /**
         * collects the tapps that don't fit into the bottom navigation, the chayns.ID tapp first
         */
        fun myChaynsMoreViewTapps(): ArrayList<Tab> {
            val context = appContext
            extraTabsList = ArrayList()
            try {
                // Rebuilding the bottom list also refreshes maxNumberOfItems. The extra list stays
                // empty unless there are more than five tabs.
                val bottomNavigationTapps = getMyChaynsBottomNavigationTapps(context!!.resources.getInteger(R.integer.general_group_tappid))
                if (bottomNavigationTapps != null && bottomNavigationTapps.size > 5) {
                    var startIndex = maxNumberOfItems
                    var hasMoreTapps = false
                    // When the tabs exceed the fitting count, the overflow starts one slot
                    // earlier. Example: 7 tabs with maxNumberOfItems 5 move indices 4, 5 and 6.
                    // When more than five tabs all fit, only the chaynsID tapp ends up in the
                    // list.
                    if (bottomNavigationTapps.size > maxNumberOfItems) {
                        startIndex = maxNumberOfItems - 1
                        hasMoreTapps = true
                    }
                    var chaynsIdTab = TabManager.getINSTANCE()?.getTapp(-2)
                    if (chaynsIdTab == null) {
                        chaynsIdTab = TabManager.getINSTANCE()?.getTapp(552789)
                    }
                    if (chaynsIdTab != null) {
                        extraTabsList?.add(chaynsIdTab)
                    }
                    if (hasMoreTapps) {
                        for (i in startIndex until bottomNavigationTapps.size) {
                            if (i >= 0) {
                                val tab = bottomNavigationTapps[i]
                                // The chaynsID tapp was added first, so an id tapp equal to it is
                                // skipped. An id tapp with the other id is put at the front, and
                                // all other overflow tabs go to the end in their order.
                                if (tab.tappID == -2 || tab.tappID == 552789) {
                                    if (tab.tappID != chaynsIdTab?.tappID) {
                                        extraTabsList?.add(0, tab)
                                    }
                                } else {
                                    extraTabsList?.add(tab)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Any exception is printed, and the list built so far is returned.
                e.printStackTrace()
            }
            return extraTabsList as ArrayList<Tab>
        }

        fun setDavidServers(_serversMap: Map<String, String>) {
            // Replaces the memory map and stores it as JSON, so getDefaultDavidServerUrls can
            // still read it after a restart.
            serversMap = _serversMap
            saveDavidServersPref()
        }

        fun getDefaultDavidServerUrls(_defaultServerSiteId: String?): String? {
            // The memory map is used when it has entries; otherwise the stored JSON is used, which
            // is null when nothing was saved.
            val davidServersPref: Map<String, String>? = if (serversMap.size < 1) {
                getDavidServersPref()
            } else {
                serversMap
            }
            val serverUrls = if (_defaultServerSiteId != null && davidServersPref != null && davidServersPref.size > 0 && davidServersPref.containsKey(_defaultServerSiteId)) {
                davidServersPref[_defaultServerSiteId]
            } else {
                null
            }
            // A miss is logged with the site id, plus either the missing list or its size and
            // whether it had the key, and then null is returned.
            if (serverUrls == null) {
                val logData = LogData().add("siteId", _defaultServerSiteId)
                if (davidServersPref == null) {
                    logData.add("serverList", "null")
                } else {
                    logData.add("serverListSize", davidServersPref.size).add("containsSiteId", davidServersPref.containsKey(_defaultServerSiteId))
                }
                Log.w(TAG, "getDefaultDavidServerUrls is null", logData)
            }
            return serverUrls
        }

        fun updateAppLanguage() {
            val resources = appContext?.resources ?: return
            val locales = ConfigurationCompat.getLocales(Resources.getSystem().configuration)
            val displayMetrics = resources.displayMetrics
            val configuration = resources.configuration
            // Only the language of the first system locale is applied, so the region is dropped: a
            // system locale de-AT sets a locale with language de.
            configuration.setLocale(Locale(locales.get(0).language))
            resources.updateConfiguration(configuration, displayMetrics)
        }

        private fun saveDavidServersPref() {
            // Stored in the separate DAVID_SERVERS preferences file under the DAVID_SERVERS_LIST
            // key; apply writes asynchronously.
            val serversJson = Gson().toJson(serversMap)
            val sharedPreferences = appContext!!.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
            sharedPreferences.edit().putString(DAVID_SERVERS_LIST, serversJson).apply()
        }

        fun getDavidServersPref(): Map<String, String>? {
            val gson = Gson()
            val preferences = appContext?.getSharedPreferences(DAVID_SERVERS, Context.MODE_PRIVATE)
            val type = object : TypeToken<Map<String, String>>() {}.type
            // Gson returns null for a null string, so a missing entry or a missing appContext
            // gives null.
            return gson.fromJson(preferences?.getString(DAVID_SERVERS_LIST, null), type)
        }

        private fun getProcessName(context: Context?): String? {
            val activityManager = context?.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // Finds this process by pid among the running app processes; the result is null when
            // the context or the list is missing.
            return activityManager?.runningAppProcesses?.firstOrNull { it.pid == android.os.Process.myPid() }?.processName
        }

        /**
         * True only in a process whose name contains ChaynsUnityPlayer, where onCreate stops
         * early.
         */
        val isUnityProcess: Boolean
            get() = getProcessName(appContext)?.contains("ChaynsUnityPlayer") ?: false

    }

    ///Endregion
}
