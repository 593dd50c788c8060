/*
 * Base for the app's tab navigation: it tracks which tapp is current, switches pages, and opens or
 * closes the location view. It also passes activity lifecycle, back, scanner and pull-to-refresh
 * events to the current page's web view. Subclasses store and show the fragments through the
 * abstract hooks; the concrete methods here work only through those hooks and lastSelectedTappId.
 * That id is the shared state: onPageSelectedNew and closeChaynsLocation write it, and the
 * lifecycle, back, refresh and shortcut methods read it to find their fragment. A page switch is
 * reported to onPageChanged, and the companion's INSTANCE builds and caches the single manager.
 */
package com.Renrivo.android.slitte.navigation

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.util.SparseArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.Renrivo.android.barcode.activities.CameraActivity
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall
import com.Renrivo.android.helpers.ShortcutBuilder
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager
import com.Renrivo.android.slitte.manager.SettingsManager
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.utils.Preferences
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.WebDialogWrapper
import com.Renrivo.android.slitte.web.call.ChaynsScreenRecordingFactory
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.google.gson.JsonElement
import com.renrivo.javaLogger.Log
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.loggerInterface.LogData
import java.util.ArrayList

abstract class BaseNavigationManager {

    /**
     * Id of the tapp whose page is current; it is 0 until a selection happens. Every method that
     * acts on "the current page" looks its fragment up by this id.
     */
    var lastSelectedTappId = 0
    /**
     * Listener told after each page switch; while it is null, switches go unreported.
     */
    protected var onPageChanged: OnPageChanged? = null

    /**
     * Drops the cached singleton so the next INSTANCE read rebuilds it from settings; this object
     * keeps its own state.
     */
    fun clearINSTANCE() {
        instance = null
    }

    abstract fun init(
        _activity: AppCompatActivity,
        _container: Int,
        _onPageChangeListener: OnPageChanged?
    )

    fun onResume() {
        // Only a NewURLFragment with a web view gets facebookReload; any other current fragment is
        // left alone.
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.webView != null) {
                fragment.webView.facebookReload()
            }
        }
    }

    fun onRestart() {
        // Gives the current page focus again and restarts its web view timers; the fragment is
        // looked up a second time for the cast.
        if (getFragmentNew(lastSelectedTappId) is NewURLFragment) {
            val tappWrapper = getFragmentNew(lastSelectedTappId) as NewURLFragment
            val tappWebView = tappWrapper.webView
            if (tappWebView != null) {
                tappWebView.chaynsWebView.tappVisibilityChanged("onFocus")
                tappWebView.resumeTimers()
            }
        }
    }

    fun onBackground() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            // Geolocation is stopped only while the page's web view is GPS scanning, and the
            // GEO_LOCATION callback is removed along with it.
            if (fragment.webView != null && fragment.webView.chaynsWebView.isGPSScanning) {
                fragment.webView.chaynsWebView.stopLiveGeoLocation()
                fragment.webView.chaynsWebView.removeCallback(ChaynsWebViewCallback.GEO_LOCATION)
            }
        }
    }
    
    fun onStop() {
        // Marks the current page hidden, flags its tab to load again on next show, then stores the
        // tab's tapp id under PREF_LAST_SELECTED_TAPP.
        val fragment = getFragmentNew(lastSelectedTappId)

        var tab: Tab? = null
        if (fragment != null) {
            if (fragment is NewURLFragment) {
                if (fragment.webView != null) {
                    fragment.webView.chaynsWebView.tappVisibilityChanged()

                    // The changed Tab is written back under the same key with putAll, so the
                    // arguments hold the updated tab whatever object getParcelable handed out.
                    tab = fragment.getArguments()?.getParcelable("TAB_ARGS_PARCEL")
                    if (tab != null) {
                        tab.setLoadOnFirstShow(true)
                        val args = Bundle()
                        args.putParcelable("TAB_ARGS_PARCEL", tab)
                        fragment.getArguments()?.putAll(args)
                    }
                }
            }
        }

        // This part runs for any fragment type, not just NewURLFragment: any fragment whose
        // arguments carry a tab has its tapp id saved.
        if (fragment != null) {
            tab = fragment.getArguments()?.getParcelable("TAB_ARGS_PARCEL")
            if (tab != null) {
                Preferences.setPreference(
                    SlitteApp.appContext,
                    "PREF_LAST_SELECTED_TAPP",
                    tab.getTappID()
                )
            }
        }
    }

    fun onDestroy() {
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            val tappWebView = fragment.webView
            if (tappWebView != null) {
                // Only a web view still attached to a window is touched: its tab is reset to
                // unloaded and to load on first show, then the view gets focus and resumed timers.
                if (tappWebView.isAttachedToWindow()) {
                    val tab = fragment
                        .getArguments()?.getParcelable<Tab>("TAB_ARGS_PARCEL")
                    if (tab != null) {
                        tab.setUrlLoaded(false)
                        tab.setLoadOnFirstShow(true)
                    }
                    tappWebView.chaynsWebView.tappVisibilityChanged("onFocus")
                    tappWebView.resumeTimers()
                }
            }
        }
    }

    fun onActivityResult(data: Intent?) {
        // Without a codes web view the scanner result is dropped. A QR code extra wins over a CC
        // action extra, and with neither present (or null data) the view receives null results.
        val codesView = getChaynsCodesWebView()
        if (codesView != null) {
            var geoLocation: RequestGeoLocationCall.GeoLocation? = null
            if (data != null && data.hasExtra(CameraActivity.INTENT_QR_CODE_RESULT)) {
                if (data.hasExtra("INTENT_QR_GEO_LATITUDE")) {
                    // The geo location comes as a Serializable extra under the key shown and is
                    // passed with the code text; without that extra it stays null.
                    geoLocation = data.getSerializableExtra(
                        "INTENT_QR_GEO_LATITUDE"
                    ) as RequestGeoLocationCall.GeoLocation
                }
                codesView.fireQRCodeResult(
                    data.getStringExtra(CameraActivity.INTENT_QR_CODE_RESULT),
                    geoLocation
                )
            } else if (data != null && data.hasExtra("INTENT_CC_ACTION_RESULT")) {
                // The CC action result arrives as a JSON string, is parsed into a JsonElement with
                // the shared Gson instance and is wrapped before firing; a malformed string makes
                // fromJson throw out of this method.
                codesView.fireQRCodeResult(
                    CCAction.CCActionResultWrapper(
                        BaseUtil.gson.fromJson(
                            data.getStringExtra("INTENT_CC_ACTION_RESULT"),
                            JsonElement::class.java
                        )
                    )
                )
            } else {
                codesView.fireQRCodeResult(null, null)
            }
        }
    }

    fun clearQRScannerCallback() {
        // Clears the QR scanner callback on the current page's web view when there is one.
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.webView != null) {
                fragment.webView.clearQRScannerCallback()
            }
        }
    }

    /**
     * Returns true only when the page took back itself or its web view had history and went back.
     * False leaves back handling to the caller.
     */
    fun onBackPressed(): Boolean {
        // Outside the chayns app pageFragment falls back to the shared page fragment, so back
        // works for tapps with no fragment of their own.
        val fragment = pageFragment(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.webView != null) {
                val webView = fragment.webView as ChaynsWebView
                // A page that registered for back (or blocks the back gesture) gets it instead.
                if (webView.fireCallback(ChaynsWebViewCallback.BACK_BUTTON, null) || webView.fireCallback(ChaynsWebViewCallback.DISABLE_BACK_NAVIGATION, null)) return true
                // The web view's own history is used only when neither callback consumed back.
                if (webView.canGoBack()) {
                    fragment.webView.goBack()
                    return true
                }
            }
        }
        return false
    }

    fun openChaynsLocation(bundle: Bundle, show: Boolean) {
        // The fragment returned by setChaynsLocationFragment is discarded.
        setChaynsLocationFragment(bundle, show)
    }

    fun closeChaynsLocation(tappId: Int) {
        // The previous id is captured before lastSelectedTappId changes, so the listener can be
        // given both the old and the new fragment.
        val currentTappId = lastSelectedTappId
        // A running scanner camera is stopped and its preview stashed with false before anything
        // else.
        if (TransparencyBarcodeScannerDialog.instance != null && TransparencyBarcodeScannerDialog.instance!!.isCameraStarted) {
            TransparencyBarcodeScannerDialog.instance?.stopCameraPreview()
            TransparencyBarcodeScannerDialog.instance?.stashCameraPreview(false)
        }
        if (SlitteApp.isChaynsApp) {
            ChaynsScreenRecordingFactory.getInstance().setCurrentChaynsLocationWebview(null)
        }

        val slitteActivityInstance = SlitteActivity.instance

        // The tab position is reset to 0 even when tappId later turns out to be unknown.
        slitteActivityInstance?.selectedTabPosition = 0

        // TabManager is asked first and the activity's bottom-bar tabs are the fallback; with
        // neither, the method returns before any id change.
        var selectedTapp: Tab? = TabManager.getINSTANCE().getTapp(tappId)
        if (selectedTapp == null) {
            selectedTapp = slitteActivityInstance?.getBottomTabById(tappId)
        }

        if (selectedTapp == null) return

        if (SlitteApp.isChaynsApp) {
            slitteActivityInstance?.setToolbarBackgroundColor(true)
        }

        WebDialogWrapper.Companion.getInstance()?.setWebViewDialogServerUrl()
        lastSelectedTappId = tappId

        // closeChaynsLocationFragment runs with its default selectFirstTab = true; when it returns
        // no fragment, the stored fragment for tappId is used.
        var currentFragment = closeChaynsLocationFragment(tappId)
        if (currentFragment == null) {
            currentFragment = getFragmentNew(tappId)
        }
        val lastFragment = getFragmentNew(currentTappId)

        if (currentFragment != null) {
            // The new id is passed third and the previous id fourth; no call is made when no
            // fragment was found.
            if (onPageChanged != null) onPageChanged!!.onPageChanged(
                currentFragment,
                lastFragment,
                lastSelectedTappId,
                currentTappId
            )
        }
    }

    /**
     * A null tab is ignored. Tabs without a NewURLFragment, a web view or a loaded URL go straight
     * to onPageSelectedNew. Otherwise the page first gets to handle params through
     * executeTappActionCallBack, and if it does not, the web view is marked for reload.
     */
    fun selectTapp(tab: Tab?, params: String?, forceReload: Boolean) {
        if (tab == null) return

        val slitteActivityInstance = SlitteActivity.instance

        if (TransparencyBarcodeScannerDialog.instance != null && TransparencyBarcodeScannerDialog.instance!!.isCameraStarted) {
            val liveIconsVisible = slitteActivityInstance?.isChaynsSiteViewVisible == true
            // With the camera running, its preview is stashed only when the site view is visible
            // or the tab's id is one of the two listed; other tabs leave the camera as it is.
            if (liveIconsVisible || tab.tappID == -2 || tab.tappID == 394940) {
                TransparencyBarcodeScannerDialog.instance?.stopCameraPreview()
                TransparencyBarcodeScannerDialog.instance
                    ?.stashCameraPreview(true)
            }
        }

        val fragment = getFragmentNew(tab.tappID)
        if (fragment !is NewURLFragment) {
            onPageSelectedNew(tab.getTappID())
            return
        }
        val tappWebView = fragment.webView
        if (tappWebView == null) {
            onPageSelectedNew(tab.getTappID())
            return
        }


        if (SlitteApp.isChaynsApp) {

            // Applies only to the first tapp of the group whose id comes from the
            // general_group_tappid resource.
            if (tab.tappID == TabManager.getINSTANCE()
                    .findFirstTappInGroup(
                        SlitteApp.appContext!!.resources.getInteger(R.integer.general_group_tappid)
                    ).tappID
            ) {

                // With an existing location fragment, it is shown and the method returns when
                // there is no activity, when a visible site view holds a sticky location, or when
                // the site view is hidden or has no location fragment. Only a visible, non-sticky
                // location falls through to closeChaynsLocation, and selection then goes on below.
                if (isChaynsLocationFragmentCreated()) {
                    if (slitteActivityInstance == null) {
                        showHideChaynsLocationFragment(tab.tappID, true)
                        return
                    } else if (slitteActivityInstance.isChaynsSiteViewVisible && getChaynsLocationFragment() != null) {
                        if (getChaynsLocationFragment()!!.isStickyLocation) {
                            showHideChaynsLocationFragment(tab.tappID, true)
                            return
                        }
                    } else {
                        showHideChaynsLocationFragment(tab.tappID, true)
                        return
                    }
                    closeChaynsLocation(tab.tappID)
                } else {
                    // With no location fragment yet, the call is made with show false and
                    // selection goes on.
                    showHideChaynsLocationFragment(tab.tappID, false)
                }
            }
        }
        if (tappWebView.url == null) {
            onPageSelectedNew(tab.getTappID())
            return
        }

        // Any non-null params, even an empty string, counts as an additional page and forces a
        // reload.
        val hasAdditionalPage = params != null
        val shouldReload = forceReload || hasAdditionalPage

        // Null params are stored as an empty string.
        tappWebView.setAdditionalParams(params ?: "")
        try {
            val uri = Uri.parse(tappWebView.url)

            var additionalPage: String? = params

            // One leading ? or & is removed so the params can serve as a query; "?a=1&b=2" becomes
            // "a=1&b=2", while "??a" keeps one ?.
            if (additionalPage != null && (additionalPage.startsWith("?") || additionalPage.startsWith(
                    "&"
                ))
            ) {
                additionalPage = additionalPage.substring(1)
            }

            // The rebuilt URI keeps the current URL's scheme, authority, path and fragment but
            // replaces its query with the params, set as already encoded; null params give a URI
            // with no query.
            val executedJS = tappWebView.executeTappActionCallBack(
                Uri.Builder()
                    .scheme(uri.scheme)
                    .authority(uri.authority)
                    .path(uri.path)
                    .encodedQuery(additionalPage)
                    .fragment(uri.fragment)
                    .build()
            )
            if (!executedJS) {
                // Gets shouldReload, so a switch with null params and no forceReload sets it to
                // false.
                tappWebView.setForceReloadOnNextLoad(shouldReload)
            } else {
                //Da die TappAction-Page geladen wird, müssen die gesetzen AdditionalParams entfernt werden
                SlitteApp.removeTappURLParam(tab.getTappID())
            }

            // The switch happens on every path; the reload for params runs after it.
            onPageSelectedNew(tab.getTappID())

            if (!executedJS && hasAdditionalPage) {
                tappWebView.reload()
            }
        } catch (e: Exception) {
            // A failure in URI parsing or in the callback still switches the page but skips the
            // reload.
            onPageSelectedNew(tab.getTappID())
            e.printStackTrace()
        }
    }

    protected fun onPageSelectedNew(tappId: Int) {
        // The previous id is captured before the change. Unknown ids, found neither in TabManager
        // nor in the bottom bar, return with nothing changed.
        val currentTappId = lastSelectedTappId
        var nextActiveTab = TabManager.getINSTANCE().getTapp(tappId)
        if (nextActiveTab == null) {
            nextActiveTab = SlitteActivity.instance?.getBottomTabById(tappId)
        }
        if (nextActiveTab == null) {
            return
        }


        lastSelectedTappId = tappId

        // In the chayns app setFragmentNew(tappId, true) provides the page; otherwise the location
        // fragment serves as both current and last fragment, with the stored fragment as fallback.
        var currentFragment = if (SlitteApp.isChaynsApp) setFragmentNew(tappId, true) else getChaynsLocationFragment()
        if (currentFragment == null) {
            currentFragment = getFragmentNew(tappId)
        }
        val lastFragment = if (SlitteApp.isChaynsApp) getFragmentNew(currentTappId) else getChaynsLocationFragment()

        if (SlitteApp.isChaynsApp) {
            // For the general group's first tapp with an existing location fragment, the location
            // is closed when isShowLocation is true and shown otherwise, and the method returns
            // without calling the listener itself. Because lastSelectedTappId is already set,
            // closeChaynsLocation sees the new id as the previous one too.
            if (nextActiveTab.tappID == TabManager.getINSTANCE()
                    .findFirstTappInGroup(
                        SlitteApp.appContext!!.resources.getInteger(R.integer.general_group_tappid)
                    ).tappID
            ) {
                if (isChaynsLocationFragmentCreated()) {
                    if (isShowLocation()) {
                        closeChaynsLocation(nextActiveTab.tappID)
                    } else {
                        showHideChaynsLocationFragment(nextActiveTab.tappID, true)
                    }
                    return
                } else {
                    showHideChaynsLocationFragment(nextActiveTab.tappID, false)
                }
            }
        }

        if (currentFragment != null) {
            if (onPageChanged != null) onPageChanged!!.onPageChanged(
                currentFragment,
                lastFragment,
                lastSelectedTappId,
                currentTappId
            )
        }
    }

    fun onSaveWebButton(_tab: Tab?, _dataHolder: ActionBarWebButtonManager.WebButtonDataHolder?) {
        // The web button data is stored or removed only when the page's web view is tagged with a
        // Tab equal to _tab; a null holder removes the entry.
        if (_tab != null) {
            val fragment = pageFragment(_tab.tappID)
            if (fragment is NewURLFragment) {
                if (fragment.webView != null) {
                    if (fragment.webView.tag is Tab && fragment.webView.tag == _tab) {
                        if (_dataHolder != null) {
                            ActionBarWebButtonManager.getInstance().putItem(_tab.tappID, _dataHolder)
                        } else {
                            ActionBarWebButtonManager.getInstance().removeItem(_tab.tappID)
                        }
                    }
                }
            }
        }
    }

    fun pullToRefresh(_on: Boolean, webviewType: ChaynsUIFactory.WebviewType?, tappId: Int) {
        // For the location web view type the location fragment is taken directly or, failing that,
        // from getFragmentById with the david3_tappid resource; other types use the page fragment
        // for tappId.
        if (webviewType == ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW) {
            var chaynsLocationFragment: ChaynsLocationFragment? = getChaynsLocationFragment()
            if (chaynsLocationFragment == null) {
                chaynsLocationFragment =
                    getFragmentById(SlitteApp.appContext!!.resources.getInteger(R.integer.david3_tappid)) as? ChaynsLocationFragment
            }
            val swipeRefreshLayout = if (chaynsLocationFragment != null) chaynsLocationFragment.swipeRefreshLayout else null
            if (swipeRefreshLayout != null) {
                // The change is posted to the view's queue so it runs on the UI thread, and a
                // NullPointerException there is logged with the requested state.
                swipeRefreshLayout.post {
                    try {
                        swipeRefreshLayout.setEnabled(_on)
                    } catch (e: NullPointerException) {
                        Log.e(
                            TAG, e, "NullPointerException in pullToRefresh()",
                            LogData().add("on", _on)
                        )
                    }
                }
            }
        } else {
            val f = pageFragment(tappId)

            Log.d("pullToRefresh: ", _on.toString() + ", webviewType: " + webviewType + ", TappId: " + tappId)

            if (f is NewURLFragment) {
                val fragment = f
                if (fragment.refreshableView != null) {
                    // The enabled state is set on the page's refreshable view, again posted to its
                    // queue.
                    fragment.refreshableView.post { fragment.refreshableView.setEnabled(_on) }
                }
            }
        }
    }

    abstract fun getFragmentById(tappId: Int): Fragment?

    abstract fun isShowLocation(): Boolean

    abstract fun isChaynsLocationFragmentCreated(): Boolean

    abstract fun getChaynsLocationFragment(): ChaynsLocationFragment?

    fun isPTREnabled(): Boolean {
        // False when the current page is not a NewURLFragment or has no refreshable view.
        val fragment = pageFragment(lastSelectedTappId)
        if (fragment is NewURLFragment) {
            if (fragment.refreshableView != null) {
                return fragment.refreshableView.isEnabled
            }
        }
        return false
    }

    fun createShortcut() {
        // Passes the tab from the current fragment's arguments to ShortcutBuilder; without a
        // fragment or a tab nothing happens.
        val fragment = getFragmentNew(lastSelectedTappId)
        if (fragment != null) {
            val tab = fragment.arguments?.getParcelable<Tab>("TAB_ARGS_PARCEL")
            if (tab != null) {
                ShortcutBuilder.createShortcut(tab)
            }
        }
    }

    abstract fun setFragmentsColorMode()

    /**
     * Returns a fragment to a tab
     *
     * @param tab Tab where the fragment is coming from
     * @return Fragment
     */
    abstract fun setFragmentFromTab(tab: Tab, show: Boolean): Fragment?

    abstract fun setFragmentNew(tappId: Int, show: Boolean): Fragment?

    protected abstract fun getFragmentNew(tappId: Int): Fragment?

    /** A tapp's page fragment; outside the chayns app one page fragment, kept under the first tapp's id, serves every tapp. */
    private fun pageFragment(tappId: Int) = getFragmentNew(tappId) ?: if (SlitteApp.isChaynsApp) null else getFragmentNew(SlitteActivity.firstTappId)

    protected abstract fun reattachFragment(currentFragment: Fragment?)

    abstract fun detachFragment(fragment: Fragment?)

    abstract fun hideInfoCenterFragment()

    abstract fun showFragment(fragment: Fragment?)

    abstract fun removeFragment(tappID: Int)

    /**
     * @return The currentFragment
     */
    fun getCurrentFragment(): Fragment? {
        return getFragmentNew(lastSelectedTappId)
    }

    /**
     * @return The currentTappId
     */
    fun getCurrentTappId(): Int {
        return lastSelectedTappId
    }

    abstract fun getInfoCenterTappId(): Int

    fun startExclusiveView(_activity: Activity?, _tapp: Tab?): Boolean {
        // True only when ExclusiveActivity was started for a tapp whose layout view mode is
        // EXCLUSIVE; null inputs, other modes or an exception from startActivity give false.
        var result = false
        if (_activity != null) {
            if (_tapp != null) {
                if (_tapp.layoutOptions.viewMode == LayoutOptions.ViewModes.EXCLUSIVE) {
                    try {
                        // Casting to Parcelable makes Kotlin pick the Parcelable overload of
                        // putExtra for the INTENT_EXTRA_TAPP extra.
                        _activity.startActivity(Intent(_activity, ExclusiveActivity::class.java).putExtra("INTENT_EXTRA_TAPP", _tapp as Parcelable))
                        result = true
                    } catch (_e: Exception) {
                        // SOMETHING WENT STRAIGHT UP THE POOPER!
                    }
                }
            }
        }
        return result
    }

    abstract fun update(_tabs: ArrayList<TabGroup?>?)
    abstract fun setShowLocation(_showLocation: Boolean)
    abstract fun setChaynsLocationFragment(locationBundle: Bundle, show: Boolean): Fragment?
    abstract fun createChaynsLocation(locationBundle: Bundle): Fragment?
    abstract fun setChaynsStickyLocationFragment(locationBundle: Bundle, show: Boolean): Fragment?
    abstract fun closeChaynsLocationFragment(tappID: Int, selectFirstTab: Boolean = true): Fragment?
    abstract fun showHideChaynsLocationFragment(tappId: Int, show: Boolean)
    abstract fun getOpenChaynsLocationFragment(): ChaynsLocationFragment?
    abstract fun getAllFragments(): List<Fragment?>
    abstract fun clearAllFragments()
    abstract fun getFragmentsList(): SparseArray<Fragment>?
    abstract fun getChaynsCodesWebView(): ChaynsCodesWebView?
    abstract fun clearNavigationManager()
    abstract fun getRootView(): View?

    enum class NAVIGATION_MODE {
        // There is one mode, so the ordinal search in INSTANCE can match index 0 alone.
        NORMAL
    }

    /**
     * Ordinals match the stored layout mode setting: 0 is TITLE_IMAGE and 1 is
     * WITHOUT_TITLE_IMAGE.
     */
    enum class LAYOUT_MODE {
        TITLE_IMAGE, WITHOUT_TITLE_IMAGE
    }

    /**
     * Called after a switch with the shown fragment and the one shown before, which may be null.
     */
    interface OnPageChanged {
        fun onPageChanged(
            _current: Fragment,
            _last: Fragment?,
            _lastPosition: Int,
            _currentPosition: Int
        )
    }

    companion object {
        private const val TAG = "BaseNavigationManager"


        /**
         * Builds the singleton on first read or after clearINSTANCE. The stored layout mode is
         * matched against the enum ordinals, and a value out of range keeps the previous
         * layoutMode. In debug builds the navigation mode preference, default 1, is matched the
         * same way; with a single mode, 1 matches nothing and NORMAL stays. Both branches of the
         * when yield NormalNavigationManager.INSTANCE.
         */
        @JvmStatic
        val INSTANCE: BaseNavigationManager?
            get() {
                if (instance == null) {
                    val settingsManager = SettingsManager.getINSTANCE(SlitteApp.appContext)
                    val layoutModePref = settingsManager.layoutMode
                    var i = 0
                    while (i < LAYOUT_MODE.values().size) {
                        if (i == layoutModePref) {
                            layoutMode = LAYOUT_MODE.values()[i]
                            break
                        }
                        i++
                    }
                    if (SlitteApp.isDebug) {
                        val navigationModePref = Preferences.getPreference(
                            SlitteApp.appContext,
                            "PREF_SETTINGS_INTERNAL_NAVIGATION_MODE",
                            1
                        )
                        i = 0
                        while (i < NAVIGATION_MODE.values().size) {
                            if (i == navigationModePref) {
                                navigationMode = NAVIGATION_MODE.values()[i]
                                break
                            }
                            i++
                        }
                    }
                    instance = when (navigationMode) {
                        NAVIGATION_MODE.NORMAL -> NormalNavigationManager.INSTANCE
                        else -> NormalNavigationManager.INSTANCE
                    }
                }
                return instance
            }

        /**
         * Cached manager returned by INSTANCE; clearINSTANCE resets it to null.
         */
        private var instance: BaseNavigationManager? = null
        private var navigationMode = NAVIGATION_MODE.NORMAL
        private var layoutMode = LAYOUT_MODE.TITLE_IMAGE
    }
}
