/*
 * Answers UIFactory calls by handing each one to the activity that hosts the IChaynsWebView, to
 * the web view itself, or to app-wide managers such as PermissionManager and SlitteApp. Most calls
 * first test the activity's concrete type and do nothing when it is not the expected one.
 * Listener-style calls register a callback under a ChaynsWebViewCallback key with setCallback, so
 * later events reach the page, and drop it again with removeCallback. UI work is moved to the main
 * thread with runOnUiThread or a main-looper Handler, and several calls are accepted and ignored.
 */
package com.Renrivo.android.slitte.web.call

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Parcelable
import android.provider.Settings
import android.text.TextUtils
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import com.Renrivo.android.chayns.api.models.Tapp
import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall
import com.Renrivo.android.chayns.calls.action.general.GetRadioInfoCall
import com.Renrivo.android.chayns.calls.action.general.IsPermissionGrantedCall
import com.Renrivo.android.chayns.calls.action.general.OrientationListenerCall
import com.Renrivo.android.chayns.calls.action.general.PlayPromotionCall
import com.Renrivo.android.chayns.calls.action.general.RequestPermissionCall
import com.Renrivo.android.chayns.calls.action.general.ScanDocumentCall
import com.Renrivo.android.chayns.calls.action.general.SetBottomTappsCall
import com.Renrivo.android.chayns.calls.action.general.SetCurrentPromotionSettingsCall
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.data.Intercom.IntercomHeader
import com.Renrivo.android.chayns.calls.factories.UIFactory
import com.Renrivo.android.extensions.requestCameraPermission
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.BaseFragmentWebActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.TobitLoginActivity
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.documentscanner.DocumentScannerActivity
import com.Renrivo.android.slitte.manager.LoginManager
import com.Renrivo.android.slitte.manager.PermissionManager
import com.Renrivo.android.slitte.manager.ScreenBlinkManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.navigation.BaseNavigationManager
import com.Renrivo.android.slitte.service.AudioStreamService
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.utils.callbacks.ICallback
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.Renrivo.android.slitte.widgets.CustomToast
import com.google.gson.Gson
import com.renrivo.javaLogger.Log
import java.util.ArrayList

/**
 * Every method reads webView.activity at call time, so the same factory acts differently depending
 * on which activity currently hosts the web view; webviewType is only passed on to
 * SlitteActivity's pull-to-refresh checks.
 */
class ChaynsUIFactory(private val webView: IChaynsWebView, private val webviewType: WebviewType) : UIFactory {

    override fun setCurrentPromotionSettings(backgroundColor: String, animation: SetCurrentPromotionSettingsCall.PromotionAnimation,
                                             promotions: ArrayList<SetCurrentPromotionSettingsCall.PromotionItem>,
                                             forceDownload: Boolean?,
                                             callback: Callback<SetCurrentPromotionSettingsCall.PromotionRetValue>) {
        // Unwraps the nullable flag and forwards to the overload below, whose body is empty; a
        // null forceDownload throws NullPointerException at the !! before that overload is
        // reached.
        setCurrentPromotionSettings(backgroundColor, animation, promotions, forceDownload!!, callback)
    }

    override fun setDisplayBrightness(brightness: Int?) {
        // Same pattern as above: a null brightness throws at the !!, otherwise the call ends in an
        // empty overload.
        setDisplayBrightness(brightness!!)
    }

    override fun onBackButtonPressed() {
        // Runs on the UI thread; the login activity gets its own onBackPressedCall, and every
        // other activity takes the normal back press.
        webView.activity.runOnUiThread {
            if (webView.activity !is TobitLoginActivity) {
                webView.activity.onBackPressed()
            } else {
                (webView.activity as TobitLoginActivity?)!!.onBackPressedCall()
            }
        }
    }

    override fun disableSwipeBackGesture(callback: Callback<Void>, enabled: Boolean) {
        // Despite its name, enabled true turns the back-navigation block on by registering a
        // DISABLE_BACK_NAVIGATION callback, which forwards null to the page whenever it fires;
        // false removes that registration.
        if (enabled) {
            webView.setCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION) { o ->
                callback.callback(
                    null
                )
            }
        } else {
            webView.removeCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION)
        }
    }


    override fun setKeepScreenOn(keepScreenOn: Boolean) {
        // The change is applied 2000 ms later on the main thread, so two calls in quick succession
        // both take effect in order and the second one decides the final state.
        val h = Handler(Looper.getMainLooper())
        h.postDelayed({ webView.setKeepScreenOn(keepScreenOn) }, 2000)
    }

    override fun showAppInfo() {
        // Opens the system "app details" settings screen for this package, built from a
        // package-scheme Uri; the method is also called from geoLocationRequest and
        // storageRequest, and it only acts inside SlitteActivity.
        if (webView.activity !is SlitteActivity) {
            return
        }
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        val uri = Uri.fromParts("package", webView.activity.packageName, null)
        intent.data = uri
        webView.activity.startActivity(intent)
    }

    override fun geoLocationRequest(showAppInfo: Boolean, requestPermission: Boolean, callback: Callback<Boolean>) {
        // Outside SlitteActivity the callback is not called at all.
        if (webView.activity !is SlitteActivity) {
            return
        }
        val check_location_permission = ContextCompat.checkSelfPermission(webView.activity, Manifest.permission.ACCESS_FINE_LOCATION)
        val check_coarse_location_permission = ContextCompat.checkSelfPermission(webView.activity, Manifest.permission.ACCESS_COARSE_LOCATION)

        // Reports true right away only when both fine and coarse location are granted; if only one
        // is granted, the flow continues as if location were missing.
        if (check_location_permission == PackageManager.PERMISSION_GRANTED && check_coarse_location_permission == PackageManager.PERMISSION_GRANTED) {
            callback.callback(true)
            return
        }

        // With requestPermission false the page just learns the current state (false), and no
        // dialog is shown.
        if (!requestPermission) {
            callback.callback(false)
            return
        }

        // The third argument is passed as true to PermissionManager; on grant the page gets true,
        // and when the denial counts as "never show again" and showAppInfo is set, the settings
        // screen opens and false is sent.
        PermissionManager.checkPermission(webView.activity, PermissionManager.PERMISSIONS.LOCATION, true) { b ->
            if (b) {
                callback.callback(true)
                return@checkPermission
            } else if (!PermissionManager.isGeoNeverShowAgain()) {
                return@checkPermission
            }
            if (showAppInfo) {
                showAppInfo()
                callback.callback(false)
            }
        }


    }

    /**
     * Reports a code, not a boolean: 1 when storage is granted, 2 when the system would show a
     * rationale for read or write storage, 3 otherwise.
     */
    override fun storageRequest(showAppInfo: Boolean, callback: Callback<Int>) {
        if (webView.activity !is SlitteActivity) {
            return
        }
        PermissionManager.checkPermission(webView.activity, PermissionManager.PERMISSIONS.STORAGE) { b ->
            if (b) {
                callback.callback(1)
                return@checkPermission
            }
            // Rationale is checked after the denial, so true here means the user declined but can
            // still be asked again; 3 covers both "never ask again" and "never asked".
            val read_storage_permission = ActivityCompat.shouldShowRequestPermissionRationale(webView.activity, Manifest.permission.READ_EXTERNAL_STORAGE)
            val write_storage_permission = ActivityCompat.shouldShowRequestPermissionRationale(webView.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

            if (read_storage_permission || write_storage_permission) {
                callback.callback(2)
            } else {
                callback.callback(3)
            }
            // Runs after the code has been sent, so the settings screen opens on any denial when
            // showAppInfo is set, whatever code was returned.
            if (showAppInfo) {
                showAppInfo()
            }
        }
    }

    override fun registerSetAdminSwitch(callback: Callback<Int>?) {
        // A null callback is the unregister signal; a non-null one replaces any earlier
        // ADMIN_SWITCH registration and receives each Int the web view reports.
        if (callback == null) {
            webView.removeCallback(ChaynsWebViewCallback.ADMIN_SWITCH)
            return
        }
        webView.setCallback(ChaynsWebViewCallback.ADMIN_SWITCH, IValueCallback<Int> { i -> callback.callback(i) })
    }

    override fun requestPermission(permission: RequestPermissionCall.PERMISSIONS, callback: Callback<Boolean>) {
        if (webView.activity !is SlitteActivity) {
            return
        }
        // Only works inside SlitteActivity; the boolean from PermissionManager is forwarded
        // unchanged.
        PermissionManager.checkPermissionRequest(webView.activity, permission) { b -> callback.callback(b) }
    }

    override fun isPermissionGranted(permission: IsPermissionGrantedCall.PERMISSIONS?, callback: Callback<IsPermissionGrantedCall.IsPermissionGrantedCallResponse>?) {
        // Any null argument, or no activity, ends the call without answering the page.
        if (permission == null || callback == null || webView.activity == null) {
            return
        }
        // PermissionManager receives the permission's value field, and its response object is
        // passed straight through.
        PermissionManager.isPermissionAlreadyGranted(webView.activity,
                permission.value) { callback.callback(it) }
    }

    override fun startInternalActivity(activityNo: Int) {
        if (webView.activity is SlitteActivity) {
            // activityNo is used as an ordinal into SlitteActivity.ACTIVITIES, so a number outside
            // 0..size-1 throws ArrayIndexOutOfBoundsException; the call goes through the static
            // instance, not through webView.activity.
            SlitteActivity.instance!!.startInternalActivity(SlitteActivity.ACTIVITIES.values()[activityNo])
        }
    }

    /** Only the login dialog signs in with a provider. */
    override fun authProvidersLogin(provider: AuthProvidersLoginCall.AuthProvider) {
        (webView.activity as? TobitLoginActivity)?.let { it.runOnUiThread { it.providerLogin(provider) } }
    }

    override fun startScreenBlinker(enabled: Boolean, pattern: ArrayList<Int>, count: Int, color: String, callback: Callback<Any>) {
        try {
            // Blinking only happens in the chayns app inside SlitteActivity with a
            // screenBlinkManager; the other paths just log a warning or do nothing, and the
            // callback is then not called.
            if (SlitteApp.isChaynsApp) {
                if (webView.activity is SlitteActivity) {
                    val screenBlinkManager: ScreenBlinkManager? = (webView.activity as SlitteActivity).screenBlinkManager
                    if (screenBlinkManager == null) {
                        Log.w(TAG, "startScreenBlinker, screenBlinkManager is null")
                        return
                    }
                    screenBlinkManager.startScreenBlinker(enabled, pattern, count, color, callback)
                } else {
                    Log.w(TAG, "startScreenBlinker, webview activity is not slitteActivity")
                }
            }
        } catch (e: Exception) {
            // Any exception from the manager is logged and swallowed, so a failure here does not
            // reach the page.
            Log.e(TAG, e, "startScreenBlinker error")
        }

    }

    override fun setSettingsRadio(fadeDurationMs: Int, fadeType: Int, fadeRateMs: Int, streamUrl: String, volume: Float, reconnectTimeMs: Int, timeoutMs: Int) {
        // not needed
    }

    override fun getRadioInfo(callback: Callback<GetRadioInfoCall.GetRadioInfoRetValue>) {
        // The RADIO_INFO_CHANGED listener is registered before the source check, so it stays
        // registered even when the call answers "no radio source" at once.
        webView.setCallback(ChaynsWebViewCallback.RADIO_INFO_CHANGED, IValueCallback<GetRadioInfoCall.GetRadioInfoRetValue> { value -> callback.callback(value) })


        // A stream URL in either the playback-control preference or SettingsManager is enough to
        // go on; only when both are null does the page get GetRadioInfoRetValue(null, 1, "no radio
        // source").
        if (Preferences.getPreference(SlitteApp.appContext, "PREF_PLAYBACK_CONTROL_STREAMURL", null) == null && SettingsManager.getINSTANCE(webView.activity).streamURL == null) {
            val value = GetRadioInfoCall.GetRadioInfoRetValue(null, 1, "no radio source")
            callback.callback(value)
            return
        }

        // Asks AudioStreamService for info through the RADIO_INFO action with the stream-URL extra
        // set to "info"; the answer is expected through the listener registered above.
        val intent = Intent(webView.activity, AudioStreamService::class.java)
        intent.action = "com.Renrivo.android.slitte.RADIO_INFO"
        intent.putExtra("INTENT_EXTRA_STREAM_URL", "info")
        webView.activity.startService(intent)
        // Passes true to SingletonServiceManager.setAudioStreamService after the service start.
        SingletonServiceManager.setAudioStreamService(true)
    }

    override fun showTutorial(scannerBounceInterval: Long?, showNoSitesView: Boolean?) {
        // Nothing to do when neither option is given; each non-null option below is applied on its
        // own, with true as the second argument.
        if (scannerBounceInterval == null && showNoSitesView == null) {
            return
        }
        if (!SlitteApp.isChaynsApp) {
            return
        }
        val slitteActivity = if (webView.activity is SlitteActivity) webView.activity as SlitteActivity else null
                ?: return
        if (showNoSitesView != null) {
            slitteActivity.setShowNoSitesView(showNoSitesView, true)
        }
        if (scannerBounceInterval != null) {
            slitteActivity.setQrScannerBounceInterval(scannerBounceInterval, true)
        }

    }

    override fun orientationListener(interval: Int, ongoing: Boolean, callback: Callback<OrientationListenerCall.OrientationInfo>) {
        // Ignored outside SlitteActivity, and then the callback is not called.
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).orientationListener(interval, ongoing, callback)
        }
    }

    override fun showCaptionButton(name: String, callback: Callback<Void>?) {
        // Hiding below calls the same method with null name and callback, so a null name means
        // "remove the button".
        webView.initNewURLTabCaptionButton(name, callback)
    }

    override fun hideCaptionButton() {
        webView.initNewURLTabCaptionButton(null, null)
    }

    override fun setBottomTapps(tapps: ArrayList<Tapp>, selectedTapId: Int, iconStyle: SetBottomTappsCall.IconStyle) {
        // Only SlitteActivity has a bottom navigation to fill; in other activities the call has no
        // effect.
        if (webView.activity is SlitteActivity) {
            (webView.activity as SlitteActivity).setBottomNavigationItems(tapps, selectedTapId, iconStyle)
        }
    }

    override fun openSettingsActivity(callback: Callback<Boolean>) {
        if (webView.activity is SlitteActivity) {
            // Starts the first ACTIVITIES entry; true is reported only from SlitteActivity, and
            // other hosts get no answer.
            SlitteActivity.instance!!.startInternalActivity(SlitteActivity.ACTIVITIES.values()[0])
            callback.callback(true)
        }
    }

    override fun openCommunicationActivity(viewId: String, url: String?, replace: Boolean, header: IntercomHeader?, shadowVisibleOnScroll: Boolean, onViewChange: String?, onBackClick: String?, callback: Callback<String>, customContent: Any?) {
        var content: String? = null
        // Serialization errors are swallowed and leave content null, so CUSTOM_CONTENT is then
        // left out of the bundle.
        try {
            content = Gson().toJson(customContent)
        } catch (e: Exception) {
        }

        val bundle = Bundle()
        bundle.putString(IntercomThreadActivity.VIEW_ID, viewId)
        bundle.putString("VIEW_URL", url)
        // The header is cast, so a non-null header that is not Parcelable throws
        // ClassCastException here.
        bundle.putParcelable("INTERCOM_HEADER", header as Parcelable?)
        bundle.putBoolean("SHADOW_VISIBLE", shadowVisibleOnScroll)
        bundle.putString("ON_VIEW_CHANGE", onViewChange)
        bundle.putString("ON_BACK", onBackClick)
        bundle.putString("TAPP_ICON", webView.tab.icon)
        bundle.putBoolean("REPLACE_STACK", replace)


        // Registered before the routing below, so the page hears about a closed view under
        // CLOSE_COMMUNICATION_VIEW no matter which branch opens it.
        webView.setCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, IValueCallback<String> { callback.callback(it) })

        if (content != null) {
            bundle.putString("CUSTOM_CONTENT", content)
        }

        // From the main activity the view is opened through SlitteActivity.startIntercomActivity.
        if (webView.activity is SlitteActivity && SlitteActivity.instance != null) {
            SlitteActivity.instance?.startIntercomActivity(bundle)
        } else if (webView.activity is IntercomThreadActivity) {
            // Counts as resumed only when an IntercomThreadActivity instance exists and its
            // lifecycle is at least RESUMED; a missing instance or lifecycle gives false.
            val resumed = if (IntercomThreadActivity.instance != null) IntercomThreadActivity.instance?.lifecycle?.currentState?.isAtLeast(Lifecycle.State.RESUMED)
                    ?: false else false
            // A thread activity that is not in the foreground does not get the bundle;
            // SlitteActivity opens the view instead, without the WV_TAG and POP_BACKSTACK extras
            // added below.
            if (!resumed && SlitteActivity.instance != null) {
                SlitteActivity.instance?.startIntercomActivity(bundle)
                return
            }
            if (webView.getTag() is Tab) {
                bundle.putParcelable("WV_TAG", webView.getTag() as Tab)
            }
            bundle.putBoolean("POP_BACKSTACK", true)
            if (IntercomThreadActivity.instance != null) {
                // With an expired web token the bundle is only stored in lastIntercomBundle and
                // not shown; otherwise it is shown in the current thread activity and stored as
                // well.
                if (LoginManager.instance != null && LoginManager.instance.isWebTokenExpired()) {
                    if (SlitteActivity.instance != null) {
                        SlitteActivity.instance!!.lastIntercomBundle = bundle
                    }
                } else {
                    IntercomThreadActivity.instance!!.setBundle(bundle, true)
                    if (SlitteActivity.instance != null) {
                        SlitteActivity.instance!!.lastIntercomBundle = bundle
                    }
                }
            }

        }
    }

    override fun showToast(title: String?, description: String?, linkText: String?, icon: String?, type: ShowToast.ToastTypes, showDurationBar: Boolean, showCloseIcon: Boolean, permanent: Boolean, show: Boolean, duration: Long, callback: String?, onCloseCallback: String?) {
        if (webView.activity == null) {
            return
        }

        // A toast with only an icon, link or type is dropped; at least a title or a description
        // must be non-empty.
        if (TextUtils.isEmpty(description) && TextUtils.isEmpty(title)) { // if only icon available, dont show toast
            return
        }

        var cb: ICallback? = null
        var onclose: ICallback? = null
        if (callback != null) {
            // The callback strings are JavaScript function names: "onToastClick" is run as
            // "onToastClick()" in the web view on the UI thread when the toast fires it.
            cb = ICallback {
                webView.activity.runOnUiThread {
                    webView.evaluateJavascript(callback + "()", null)
                }
            }
        }

        if (onCloseCallback != null) {
            onclose = ICallback {
                webView.activity.runOnUiThread {
                    webView.evaluateJavascript(onCloseCallback + "()", null)
                }
            }
        }

        // Both wrappers may still be null here when the page passed no names.
        CustomToast.Companion.getCustomToast(webView.activity)
                .setCustomToast(title, description, linkText, icon, type, showDurationBar, false,
                        showCloseIcon, permanent, show, duration, cb, onclose)

    }

    override fun showInteractionIndicator(duration: Int, delay: Int, resetOnInteraction: Boolean, foregroundColor: String, backgroundColor: String, callback: Callback<Void>) {
        // nothing to do here
    }

    override fun hideInteractionIndicator() {
        // nothing to do here
    }

    override fun scanDocument(uploadToPrivateChaynsSpace: Boolean, directExport: ScanDocumentCall.DirectExport?, callback: Callback<String>) {
        // Camera permission is requested first; the scanner launches only after a grant and only
        // from a BaseFragmentActivity, and otherwise the callback is not called.
        webView.activity.requestCameraPermission { isGranted ->
            if (isGranted) {
                (webView.activity as? BaseFragmentActivity)?.let {
                    DocumentScannerActivity.launchWithUpload(it, webView, uploadToPrivateChaynsSpace, directExport, callback)
                }
            }
        }
    }

    override fun enableOfflineSnackbar(enabled: Boolean) {
        // not needed
    }

    override fun playPromotion(id: String, prepare: Boolean, loop: Boolean, isVideo: Boolean, callback: Callback<PlayPromotionCall.PlayPromotionRetValue>) {
        // not needed
    }

    override fun removeOldPromotion(callback: Callback<Void>) {
        // not needed
    }

    fun setCurrentPromotionSettings(backgroundColor: String, animation: SetCurrentPromotionSettingsCall.PromotionAnimation,
                                    promotions: ArrayList<SetCurrentPromotionSettingsCall.PromotionItem>, forceDownload: Boolean,
                                    callback: Callback<SetCurrentPromotionSettingsCall.PromotionRetValue>) {
        // not needed
    }

    fun setDisplayBrightness(brightness: Int) {
        // not needed
    }

    /**
     * The Int field gives each web view kind a number (0 main, 1 chaynslocation); the
     * constructor's value is passed to SlitteActivity's isPTREnabled and pullToRefresh.
     */
    enum class WebviewType(val type: Int) {
        MAIN_WEBVIEW(0), CHAYNSLOCATION_WEBVIEW(1)
    }

    override fun forceRerenderWebview() {
        // Dispatches on the UI thread by activity type; any other host ignores the request.
        webView.activity.runOnUiThread {
            if (webView.activity is SlitteActivity) {
                (webView.activity as SlitteActivity).forceReRenderWebview()
            } else if (webView.activity is BaseFragmentWebActivity) {
                (webView.activity as BaseFragmentWebActivity).forceRerenderWebview()
            }
        }
    }

    override fun isPTREnabled(): Boolean {
        try {
            // Picks the source by host: SlitteActivity answers per webviewType,
            // BaseFragmentWebActivity has one flag, and anything else asks BaseNavigationManager,
            // with false when it has no instance.
            return if (webView.activity is SlitteActivity) {
                (webView.activity as SlitteActivity).isPTREnabled(webviewType)
            } else if (webView.activity is BaseFragmentWebActivity) {
                (webView.activity as BaseFragmentWebActivity).isPTREnabled
            } else {
                BaseNavigationManager.INSTANCE?.isPTREnabled() ?: false
            }
        } catch (e: Exception) {
            // Any exception is logged and the method falls through to false, so errors read as
            // "pull-to-refresh off".
            e.printStackTrace()
            Log.e(TAG, e, "isPTREnabled")
        }
        return false
    }

    override fun registerRefreshRequest(callback: Callback<Void>?) {
        // A null callback unregisters; otherwise each refresh request from the web view reaches
        // the page with a null argument.
        if (callback == null) {
            webView.removeCallback(ChaynsWebViewCallback.REFRESH_REQUESTED)
            return
        }
        webView.setCallback(ChaynsWebViewCallback.REFRESH_REQUESTED) { o -> callback.callback(null) }
    }

    override fun unregisterBackButtonClick() {
        // Removes the BACK_BUTTON registration made by registerBackButtonClick below.
        webView.removeCallback(ChaynsWebViewCallback.BACK_BUTTON)
    }

    override fun registerBackButtonClick(callback: Callback<Void>) {
        // Each back press the web view reports under BACK_BUTTON is forwarded to the page with
        // null.
        webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON) { o -> callback.callback(null) }
    }


    override fun enablePTR(enabled: Boolean) {
        if (webView.activity is SlitteActivity) {
            // Uses the web view's own tab when it has one, else the tapp currently selected in
            // TabManager.
            val tabID: Int = webView.tab?.tappID ?: TabManager.getINSTANCE().currentTappId
            (webView.activity as SlitteActivity).pullToRefresh(enabled, webviewType, tabID)
        } else if (webView.activity is BaseFragmentWebActivity) {
            (webView.activity as BaseFragmentWebActivity).pulltoRefresh(enabled)
        } else if (webView.activity is IntercomThreadActivity) {
            (webView.activity as IntercomThreadActivity).pullToRefresh(enabled)
        }
    }

    override fun showWaitCursor(show: Boolean, timeout: Long?, text: String?, progress: Int?, progressText: String?, disappearTimeout: Long) {
        val activity = webView.activity

        // Only BaseFragmentActivity can show the wait cursor; other hosts ignore both show and
        // hide.
        if (activity !is BaseFragmentActivity) {
            return
        }

        val h = Handler(Looper.getMainLooper())
        // Showing and hiding are both deferred 20 ms on the main thread, so back-to-back requests
        // are applied in the order they arrived and the last one wins.
        if (show) {
            h.postDelayed({ activity.showWaitCursor(timeout = timeout, text = text, progress = progress, progressText = progressText) }, 20)
        } else {
            h.postDelayed({ activity.hideWaitCursor(disappearTimeout) }, 20)
        }
    }

    override fun setScreenOrientation(orientation: Int) {
        // Writes the activity's requested orientation directly; Android may recreate the activity
        // after this change.
        webView.activity.requestedOrientation = orientation
    }

    override fun getScreenOrientation(): Int {
        return webView.activity.requestedOrientation
    }

    override fun getSavedScreenOrientation(): Int {
        // The saved orientation lives in SlitteApp, apart from the activity's requested
        // orientation, so it outlasts activity changes and is set only through
        // saveScreenOrientation.
        return SlitteApp.currentScreenOrientation
    }

    override fun saveScreenOrientation(orientation: Int) {
        SlitteApp.currentScreenOrientation = orientation
    }

    override fun toggleTitleImage(show: Boolean) {
        if (webView.activity is SlitteActivity) {
            // The flag is the inverse of show, and it is only set when the host is SlitteActivity.
            webView.tab.hideTitleImage = !show
        }
    }

    override fun showFABButton(text: String?, textSize: Int, icon: String?, color: String?, colorText: String?, progress: UpdateFloatingActionButtonCall.Progress?, position: UpdateFloatingActionButtonCall.FAB_POSITION, animationTimeout: Int, callback: Callback<Void>, badge: String?) {
        // The FAB click is forwarded to the page with a null argument; all other values go to the
        // web view unchanged.
        webView.showFabButton(text, textSize, icon, color, colorText, progress, position, animationTimeout, { callback.callback(null) }, badge)
    }

    override fun hideFABButton() {
        webView.hideFabButton()
    }

    companion object {
        /**
         * Log tag used by the warning and error logs in this class.
         */
        private val TAG = ChaynsUIFactory::class.java.simpleName
    }


}
