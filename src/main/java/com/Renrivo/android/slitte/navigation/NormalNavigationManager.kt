/*
 * Manages which tapp fragments are shown in one container of an AppCompatActivity, keeping its own
 * SparseArray of fragments keyed by tapp id next to the activity's FragmentManager. init must run
 * first, because it sets the activity, container id and fragment manager that the other methods
 * use. Tapp fragments are created through TabManager and added or reattached by setFragmentNew and
 * setFragmentFromTab, after which showFragment hides every other NewURLFragment or
 * ChaynsLocationFragment. A location fragment is layered over them, stored under -200 or, when
 * sticky, under the tapp id from its bundle, and the location methods show, hide or close it while
 * isShowLocation and isChaynsLocationFragmentCreated track its state. Transactions are committed
 * only while the fragment manager has neither saved its state nor been destroyed.
 */
package com.Renrivo.android.slitte.navigation

import android.app.Activity
import android.os.Bundle
import android.util.SparseArray
import android.util.SparseIntArray
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.Renrivo.android.chayns.api.models.LayoutOptions
import com.Renrivo.android.helpers.NetworkUtils
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.fragments.ChaynsLocationFragment
import com.Renrivo.android.slitte.fragments.IntercomThreadFragment
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog
import com.Renrivo.android.slitte.web.ChaynsCodesWebView
import com.Renrivo.android.slitte.web.IChaynsWebView
import com.renrivo.javaLogger.Log
import com.renrivo.loggerInterface.LogData

/**
 * Implements the abstract hooks of BaseNavigationManager and uses onPageChanged,
 * lastSelectedTappId, getCurrentFragment and onDestroy from it.
 */
class NormalNavigationManager : BaseNavigationManager() {

    // region - Private properties

    // Contains tapp ids of tapps that have been opened at lest once
    private val tappIds = SparseIntArray()
    /**
     * Set by init. Any method that reads it before init throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var activity: AppCompatActivity
    /**
     * Replaced on every init. isActivityAtLeastResumed checks isInitialized first, so the commit
     * guard reports false before init instead of throwing.
     */
    private lateinit var fragmentManager: FragmentManager
    // Fragments added by this manager, keyed by tapp id
    private var fragmentsList = SparseArray<Fragment>()
    /**
     * The view id that every add transaction targets. It stays 0 until init supplies the real
     * container.
     */
    private var fragmentContainerID = 0
    /**
     * This flag start out as false and will be set to true once
     * ChaynsLocationFragment has been instantiated.
     */
    private var isChaynsLocationFragmentCreated = false
    /**
     * Set by showHideChaynsLocationFragment and cleared by closeChaynsLocationFragment. While it
     * is true, showFragment hides the location again after it shows a tapp fragment.
     */
    private var isShowLocation = false

    // endregion

    // region - Override properties

    override fun getFragmentsList() = fragmentsList

    /**
     * Returns null while no SlitteActivity instance exists.
     */
    override fun getChaynsCodesWebView(): ChaynsCodesWebView? = SlitteActivity.instance?.chaynsCodesWebView

    /**
     * The FragmentManager's own list, which can also contain fragments that were never stored in
     * fragmentsList.
     */
    override fun getAllFragments(): List<Fragment> = fragmentManager.fragments

    override fun getInfoCenterTappId(): Int = SlitteActivity.firstTappId

    override fun isShowLocation() = isShowLocation

    override fun setShowLocation(isShowLocation: Boolean) {
        this.isShowLocation = isShowLocation
    }

    /**
     * Returns the location only while it is the current fragment. A hidden or background location
     * fragment gives null here.
     */
    override fun getChaynsLocationFragment(): ChaynsLocationFragment? {
        val currentFragment = getCurrentFragment()
        return if (currentFragment is ChaynsLocationFragment) currentFragment else null
    }

    /**
     * Looks only under key -200 and only while the created flag is set. Sticky locations stored
     * under their own tapp id are never returned here, and after closeChaynsLocationFragment
     * clears the flag the result is null.
     */
    override fun getOpenChaynsLocationFragment(): ChaynsLocationFragment? {
        var chaynsLocationFragment: Fragment? = null
        if (isChaynsLocationFragmentCreated()) {
            chaynsLocationFragment = getFragmentById(-200)
        }
        return if (chaynsLocationFragment is ChaynsLocationFragment) {
            chaynsLocationFragment
        } else null
    }

    override fun isChaynsLocationFragmentCreated() = isChaynsLocationFragmentCreated

    // endregion

    // region - Lifecycle methods

    override fun init(
        _activity: AppCompatActivity,
        _container: Int,
        _onPageChangeListener: OnPageChanged?
    ) {
        // The activity, container and listener are overwritten before the comparison below, so
        // only the fragment manager reference still points at the previous state at that point.
        activity = _activity
        fragmentContainerID = _container
        onPageChanged = _onPageChangeListener

        // Check if a new FragmentManager has been registered.
        if (::fragmentManager.isInitialized) {
            // A different manager means the stored fragments belong to the old one, so
            // fragmentsList is emptied. tappIds keeps its entries.
            val newFragmentManager = activity.supportFragmentManager
            if (fragmentManager != newFragmentManager) {
                Log.i(TAG, "activity.supportFragmentManager references a new FragmentManager")
                fragmentsList = SparseArray()
            }
        }
        fragmentManager = activity.supportFragmentManager
    }

    override fun clearNavigationManager() {
        // Cleanup is left entirely to the superclass onDestroy. This class adds none of its own.
        super.onDestroy()
    }

    // endregion

    // region - Abstract methods implementation

    override fun getRootView(): View {
        // Climbs from the activity's content view to the root of its window hierarchy.
        return activity.findViewById<View>(android.R.id.content).rootView
    }

    override fun setFragmentNew(tappId: Int, show: Boolean): Fragment? {
        // Outside the chayns app every tapp maps to the first tapp id. For example, with first id
        // 1 a request for tapp 5 looks up the fragment and tab of tapp 1.
        val id = if (!SlitteApp.isChaynsApp) SlitteActivity.firstTappId else tappId
        var fragment = getFragmentNew(id)
        // A null tab skips creation, and the method then returns null even if a fragment already
        // exists for the id.
        val tab = TabManager.getINSTANCE().getTapp(id)
        if (tab != null) {
            tab.injectHeader = true
            // Marks the tapp as opened. Only the keys matter, because update iterates keyAt and
            // ignores the stored 0.
            tappIds.put(tab.tappID, 0)
            // The tab records whether this call shows it, and the same flag is passed to
            // createViewFragment below.
            tab.loadOnFirstShow = show

            if (fragment == null) {
                fragment = TabManager.createViewFragment(fragmentManager, tab, show)
            }
        }
        val transaction = fragmentManager.beginTransaction()

        if (!SlitteApp.isChaynsApp) {
            // The fade animations are used only outside the chayns app.
            transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
        }
        if (fragment != null && tab != null) {
            try {
                // A fragment the manager already holds skips the transaction entirely, and only
                // the show step below runs for it.
                if (!fragmentManager.fragments.contains(fragment)) {

                    // An entry that is tracked but no longer in the manager is reattached.
                    // Otherwise the new fragment is added with its tapp id as tag and recorded
                    // under that id.
                    val originalFragement = fragmentsList[tab.tappID]
                    if (originalFragement != null) {
                        transaction.attach(originalFragement)
                    } else {
                        //Initial creation
                        transaction.add(fragmentContainerID, fragment, tab.tappID.toString() + "")
                        fragmentsList.append(tab.tappID, fragment)
                    }

                    // commitNow is only called before the state is saved, since committing after
                    // that throws. Otherwise the fragment is recorded in fragmentsList but no
                    // transaction is committed here.
                    if (isActivityAtLeastResumed) transaction.commitNow()
                }
                // Hides all other web fragments and may also hide an open location.
                if (show) showFragment(fragment)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setFragmentNew exception", LogData().add("tappId", id))
            }
            return fragment
        }
        return null
    }

    /**
     * Works like setFragmentNew, but the tab is given directly, so it is never null. Here the
     * fragmentsList key is id, while the tag and tappIds use tab.tappID.
     */
    override fun setFragmentFromTab(tab: Tab, show: Boolean): Fragment? {
        // Outside the chayns app one fragment, kept under the first tapp's id, serves every tapp.
        val id = if (!SlitteApp.isChaynsApp) SlitteActivity.firstTappId else tab.tappID
        var fragment = getFragmentNew(id)
        tab.injectHeader = true
        // Outside the chayns app the tapp's own id is marked as opened even though its fragment
        // lives under the first tapp id.
        tappIds.put(tab.tappID, 0)
        tab.loadOnFirstShow = show

        if (fragment == null) {
            fragment = TabManager.createViewFragment(fragmentManager, tab, show)
        }

        val transaction = fragmentManager.beginTransaction()

        if (!SlitteApp.isChaynsApp) {
            transaction.setCustomAnimations(R.anim.fragment_fade_in, R.anim.fragment_fade_out)
        }
        if (fragment != null) {
            try {
                if (!fragmentManager.fragments.contains(fragment)) {
                    // The lookup and the append below both use id, so outside the chayns app all
                    // tabs share the entry of the first tapp.
                    val originalFragment = fragmentsList[id]
                    if (originalFragment != null) {
                        transaction.attach(originalFragment)
                    } else {
                        //Initial creation
                        transaction.add(fragmentContainerID, fragment, tab.tappID.toString() + "")
                        fragmentsList.append(id, fragment)
                    }

                    // Uses the same commit guard as setFragmentNew. When the state is saved, the
                    // fragment is recorded in fragmentsList but nothing is committed.
                    if (isActivityAtLeastResumed) transaction.commitNow()
                }
                if (show) showFragment(fragment)
            } catch (e: Exception) {
                e.printStackTrace()
                // Logs under the same message text as setFragmentNew.
                Log.e(TAG, e, "setFragmentNew exception", LogData().add("tappId", id))
            }
            return fragment
        }
        return null
    }

     /**
      * Flattens the tab groups into a list of eligible tabs, then removes the fragment of every
      * opened tapp whose tab is missing from that list or reports a change.
      */
     override fun update(_tabs: ArrayList<TabGroup?>?) {
        // A null or empty group list gives null, and then nothing is removed at all.
        val tabs: ArrayList<Tab?>? = if (_tabs != null && _tabs.size > 0) {
            val list = ArrayList<Tab?>()
            for (i in _tabs.indices) {
                // A null group throws a NullPointerException here because of the non-null
                // assertion.
                val group = _tabs[i]!!
                group.children?.let {children ->
                    for (j in children.indices) {
                        if (children[j] != null) {
                            // Null children, EXCLUSIVE view mode tabs and SubTapps are left out.
                            // Opened tapps of those kinds therefore count as missing and get
                            // removed. For example, opened {3, 7} with only tab 3 in the list
                            // removes 7.
                            if (children[j]!!.getLayoutOptions().viewMode != LayoutOptions.ViewModes.EXCLUSIVE) {
                                if (children[j] !is SubTapp) list.add(children[j]!!)
                            }
                        }
                    }
                }
            }
            list
        } else null

        if (tabs != null) {
            // The ids are collected first and removed after the loop, because removeFragment
            // deletes from tappIds and would shift the indices that keyAt walks.
            val ids = ArrayList<Int>()
            var i = 0
            while (i < tappIds.size()) {
                val tappId = tappIds.keyAt(i)

                val tab = tabs.firstOrNull { it?.tappID == tappId }
                if (tab == null) ids.add(tappId) else {
                    val fragment = getFragmentNew(tab.tappID)
                    // Compares the tab with the parcel stored under TAB_ARGS_PARCEL in the
                    // fragment's arguments. An opened tapp without a fragment is kept.
                    if (fragment != null) if (tab.hasChanged(fragment.arguments?.getParcelable("TAB_ARGS_PARCEL"))) ids.add(tappId)
                }
                i++
            }
            for (index in ids) removeFragment(index)
        }
    }

    /**
     * Removes the fragment from the manager when one is tracked, then drops the id from both
     * fragmentsList and tappIds in every case.
     */
    override fun removeFragment(tappID: Int) {
        val fragment = fragmentsList[tappID]
        if (fragment != null) removeFragment(fragment)
        fragmentsList.remove(tappID)
        tappIds.delete(tappID)
    }

    /**
     * Removes every fragment the FragmentManager holds, including untracked ones, then starts an
     * empty fragmentsList. tappIds keeps its entries.
     */
    override fun clearAllFragments() {
        val fragments = fragmentManager.fragments
        for (fragment in fragments) if (fragment != null) removeFragment(fragment)
        fragmentsList = SparseArray()
    }

    /**
     * Delegates to getFragmentById, so both names read the same map.
     */
    override fun getFragmentNew(tappId: Int) = getFragmentById(tappId)

    /**
     * Return the fragment that matches the tapp ID.
     *
     * @param tappID a tapp ID as integer
     * @return the associated fragment
     * @see Fragment
     */
    override fun getFragmentById(tappID: Int) = fragmentsList[tappID]

    /**
     * Set and display a new fragment for the chayns site location.
     */
    override fun setChaynsLocationFragment(locationBundle: Bundle, show: Boolean): Fragment? {
        val fragment: Fragment?
        if (locationBundle.getBoolean("BUNDLE_STICKY_LOCATION", false)) {
            fragment = setChaynsStickyLocationFragment(locationBundle, show)
        } else {
            // The first tapp's fragment is reattached and shown first so that it lies beneath the
            // location. reattachFragment runs through runOnUiThread, so it may run later when
            // called from another thread.
            reattachFragment(getFragmentById(SlitteActivity.firstTappId))
            showFragment(getFragmentById(SlitteActivity.firstTappId))
            // A new ChaynsLocationFragment is created on every call, so the add branch below is
            // the normal path.
            fragment = createChaynsLocation(locationBundle)
            try {
                val transaction = fragmentManager.beginTransaction()
                // Animations are on by default. Without them, the info center is detached instead.
                if (locationBundle.getBoolean("BUNDLE_SHOW_ANIMATION_IN", true)) {
                    transaction.setCustomAnimations(
                        R.anim.chaynssite_scale_up,
                        R.anim.chaynssite_scale_down
                    )
                } else {
                    hideInfoCenterFragment()
                }
                if (!fragment.isAdded) {
                    transaction.add(fragmentContainerID, fragment)
                } else {
                    transaction.attach(fragment)
                }
                // An asynchronous commit with no state guard. If it throws, the fragment is not
                // stored under -200 and lastSelectedTappId stays the same, but the created flag is
                // still set and the fragment is still returned.
                transaction.commit()
                // -200 is the key that getOpenChaynsLocationFragment and the close and show or
                // hide methods use for the non-sticky location.
                fragmentsList.append(-200, fragment)
                lastSelectedTappId = -200
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "setChaynsLocationFragment exception")
            }

            //Keep track of ChaynsLocationFragment creation.
            isChaynsLocationFragmentCreated = true
        }
        return fragment
    }

    override fun setChaynsStickyLocationFragment(locationBundle: Bundle, show: Boolean): Fragment? {
        // The bundle's INTENT_FRAGMENT_TAPPID is the key of the sticky location, with -1 when it
        // is missing.
        val locationTappId = locationBundle.getInt("INTENT_FRAGMENT_TAPPID", -1)
        var fragment: Fragment? = null
        try {
            val transaction = fragmentManager.beginTransaction()
            // The current NewURLFragment is hidden only when show is true. The location itself is
            // added or shown in either case.
            if (getCurrentFragment() is NewURLFragment && show) transaction.hide(
                getCurrentFragment() as NewURLFragment
            )
            fragment =
                getFragmentById(locationTappId) // try to get the stick location from the fragment list.
            if (fragment == null) { // if the fragment do not exist in fragment list, create it.
                fragment = createChaynsLocation(locationBundle)
                // A fragment that has already been added is shown instead. The animation start and
                // end callbacks then fire back to back, because no animation runs.
                if (!fragment.isAdded) {
                    transaction.add(fragmentContainerID, fragment)
                    fragmentsList.append(locationTappId, fragment)
                } else {
                    transaction.show(fragment)
                    SlitteActivity.instance?.onLocationAnimationInStart()
                    SlitteActivity.instance?.onLocationAnimationInEnd()
                }
                lastSelectedTappId = locationTappId
            } else { // if the fragment exists, show it.
                // Shows an existing sticky location and fires both location animation callbacks
                // immediately.
                transaction.show(fragment)
                lastSelectedTappId = locationTappId
                SlitteActivity.instance?.onLocationAnimationInStart()
                SlitteActivity.instance?.onLocationAnimationInEnd()
            }
            // Asynchronous commit. A failure leaves lastSelectedTappId already updated and is only
            // logged.
            transaction.commit()
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setChaynsStickyLocationFragment exception")
        }
        return fragment // return the fragment.
    }

    /**
     * Show or hide a chayns site fragment.
     *
     * @param show whether or not show the fragment
     */
    override fun showHideChaynsLocationFragment(tappId: Int, show: Boolean) {
        // The flag is stored before any lookup, even when no location fragment is found.
        isShowLocation = show
        var locationFragment = getFragmentById(tappId)
        var lastFragment: Fragment? = null
        // If tappId holds a sticky location, that location is the target. The fragment left behind
        // is the -200 location when it is visible, otherwise the current fragment. For example, a
        // sticky location at 12 with no visible -200 fragment leaves the current fragment.
        if (locationFragment is ChaynsLocationFragment && locationFragment.isStickyLocation) {
            lastFragment = getFragmentNew(-200)
            if (lastFragment == null || !lastFragment.isVisible) lastFragment =
                getCurrentFragment()
        } else {
            // Any other tappId targets the -200 location.
            locationFragment = getFragmentNew(-200)
            lastFragment = getCurrentFragment()
        }
        // With no location found, the last fragment takes its place, and it is handled only if it
        // is itself a ChaynsLocationFragment.
        if (locationFragment == null) locationFragment = lastFragment
        var fragmentActivity: Activity? = null
        var sameFragmentManager = false
        if (locationFragment is ChaynsLocationFragment) {
            try {
                fragmentActivity = locationFragment.lifecycleActivity as Activity?
                sameFragmentManager = locationFragment.parentFragmentManager == fragmentManager
                // The transaction belongs to the location's own manager, while
                // hideAllFragmentsExcept walks this manager's fragments.
                val transaction = locationFragment.parentFragmentManager.beginTransaction()
                if (show) {
                    if (lastFragment is NewURLFragment) {
                        val urlWebView = lastFragment.webView
                        var chaynsWebView: IChaynsWebView? = null
                        if (urlWebView != null) chaynsWebView = urlWebView.chaynsWebView
                        // The web fragment being covered is told through its web view that the
                        // tapp is left.
                        chaynsWebView?.tappVisibilityChanged("onLeave")
                    }
                    transaction.show(locationFragment)
                    hideAllFragmentsExcept(transaction, locationFragment)
                    if (isActivityAtLeastResumed) transaction.commitNow()
                    if (SlitteApp.isChaynsApp && IntercomThreadActivity.instance?.isShown == true) IntercomThreadActivity.instance?.resumeToMain()
                    if (locationFragment.isWebviewPaused) locationFragment.onResume()
                    // A sticky location is remembered under tappId, and the shared location under
                    // -200.
                    lastSelectedTappId = if (locationFragment.isStickyLocation) tappId else -200
                    if (SlitteActivity.instance != null) SlitteActivity.instance?.onLocationAnimationInEnd()
                } else {
                    //Execute onLocationAnimationOutEnd
                    if (locationFragment.isVisible && SlitteActivity.instance != null) {
                        SlitteActivity.instance?.onLocationAnimationOutEnd()
                    }

                    // Show the info center instead of hiding the location when the last selected tapp is the david3 tapp.
                    var allowNormalDetach = true
                    if (tappId == SlitteActivity.firstTappId && getFragmentById(SlitteActivity.firstTappId) is NewURLFragment) {
                        // Only the id held in the david3_tappid resource triggers this branch. The
                        // info center is attached and everything else is hidden, including the
                        // location.
                        if (lastSelectedTappId == activity.resources.getInteger(R.integer.david3_tappid)) {
                            val infoCenterFragment = getFragmentById(SlitteActivity.firstTappId)
                            transaction.attach(infoCenterFragment!!)
                            hideAllFragmentsExcept(transaction, infoCenterFragment)
                            if (isActivityAtLeastResumed) transaction.commitNow()
                            allowNormalDetach = false
                        }
                    }
                    // The normal hide is committed only while the state has not been saved.
                    // Otherwise nothing happens to the location.
                    if (allowNormalDetach && isActivityAtLeastResumed) transaction
                        .hide(locationFragment)
                        .commitNow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    TAG,
                    e,
                    "showHideChaynsLocationFragment exception",
                    LogData().add("tappId", tappId)
                        .add("show", show)
                        .add("fragmentActivity", fragmentActivity)
                        .add("currentActivity", activity)
                        .add("sameFragmentManager", sameFragmentManager)
                )
                // After a failure the barcode scanner step below is skipped.
                return
            }
        }
        try {
            // When a location is shown in the chayns app while the first tapp is current, the
            // stashed scanner preview is restarted. A missing dialog instance simply ends the
            // method.
            if (SlitteApp.isChaynsApp && TabManager.getINSTANCE().currentTappId == SlitteActivity.firstTappId && show) {
                val barcodeScannerDialog =
                    TransparencyBarcodeScannerDialog.instance ?: return
                barcodeScannerDialog.restartStashedPreview()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                TAG,
                e,
                "showHideChaynsLocationFragment exception",
                LogData().add("tappId", tappId)
                    .add("show", show)
                    .add("fragmentActivity", fragmentActivity)
                    .add("currentActivity", activity)
                    .add("sameFragmentManager", sameFragmentManager)
            )
        }
    }

    /**
     * Display the given fragment and hide all other fragments.
     */
    override fun showFragment(fragment: Fragment?) {
        // Only NewURLFragment and ChaynsLocationFragment instances are hidden or shown here. Each
        // change is committed separately on that fragment's own parent manager.
        var fragmentActivity: Activity? = null
        var sameFragmentManager = false
        try {
            for (f in fragmentManager.fragments) {
                if (f is NewURLFragment || f is ChaynsLocationFragment) {
                    fragmentActivity = f.lifecycleActivity as Activity?
                    sameFragmentManager =
                        f.parentFragmentManager == fragmentManager
                    val fragmentManager = f.parentFragmentManager
                    if (f !== fragment) {
                        //region HIDE FRAGMENT AND PAUSE WEBVIEW
                        if (f is NewURLFragment) f.webView!!.onPause()
                        if (isActivityAtLeastResumed) {
                            fragmentManager.beginTransaction().hide(f).commit()
                        }
                        //endregion
                    } else {
                        if (isActivityAtLeastResumed) fragmentManager.beginTransaction().show(
                            f
                        ).commit()
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(
                TAG,
                e,
                "showFragment exception",
                LogData().add("currentActivity", activity)
                    .add("fragmentActivity", fragmentActivity)
                    .add("sameFragmentManager", sameFragmentManager)
            )
        }
        // With the location flagged as shown, it is hidden after the tapp fragment. Hiding does
        // not call showFragment again, so the calls do not loop.
        if (isShowLocation() && fragment != null) showHideChaynsLocationFragment(fragment.id,false)
    }

    /**
     * Closes the -200 location and returns the fragment of tappID, creating that fragment through
     * TabManager with show set to true if it does not exist yet.
     */
    override fun closeChaynsLocationFragment(tappID: Int, selectFirstTab: Boolean): Fragment? {
        var destFragment = getFragmentNew(tappID)
        val locationFragment = getFragmentNew(-200)
        val tab = TabManager.getINSTANCE().getTapp(tappID)
        if (tab != null) {
            tab.injectHeader = true
            tappIds.put(tab.tappID, 0)
            tab.loadOnFirstShow = true
            if (destFragment == null) destFragment =
                TabManager.createViewFragment(fragmentManager, tab, true)
        }

        val transaction = fragmentManager.beginTransaction()
        SlitteActivity.instance?.also {
            // The out-animation is either played as the transaction's exit animation or skipped,
            // in which case its end callback is called right away.
            if (it.showLocationOutAnimation) transaction.setCustomAnimations(
                R.anim.no_anim,
                R.anim.chaynssite_scale_down
            ) else it.onLocationAnimationOutEnd()
            // The error header is shown when no network is available.
            SlitteActivity.instance?.showHideErrorHeader(
                !NetworkUtils.isNetworkAvailable(),
                it.preventShowError,
                false
            )
        }
        if (locationFragment != null) {
            try {
                transaction.remove(locationFragment)
                // destFragment is null when neither a fragment nor a tab exists for tappID. The
                // assertion then throws before commit, so the removal is only logged.
                if (destFragment!!.isDetached && selectFirstTab) transaction.attach(destFragment)
                if (isActivityAtLeastResumed) transaction.commitNow()
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(
                    TAG,
                    e,
                    "closeChaynsLocationFragment exception",
                    LogData().add("tappId", tappID)
                )
            }
            // The -200 entry is dropped even when the transaction failed or was not committed.
            fragmentsList.delete(-200)
        }
        isShowLocation = false
        // Both flags are cleared even when no location fragment existed.
        isChaynsLocationFragmentCreated = false
        // Selecting the first tab shows its fragment and hides the other web fragments.
        if (getFragmentById(SlitteActivity.firstTappId) != null && selectFirstTab) showFragment(
            getFragmentById(SlitteActivity.firstTappId)
        )
        // Passes false to stashCameraPreview on the scanner dialog, if one exists.
        TransparencyBarcodeScannerDialog.instance?.stashCameraPreview(false)
        return destFragment
    }

    override fun hideInfoCenterFragment() {
        val transaction = fragmentManager.beginTransaction()
        // Acts only when the first tapp's fragment is a NewURLFragment. Detach destroys that
        // fragment's view while keeping it in the manager, and the commit is asynchronous and
        // guarded.
        if (getFragmentById(SlitteActivity.firstTappId) is NewURLFragment) {
            val infocenterFragment = getFragmentById(SlitteActivity.firstTappId)
            if (infocenterFragment != null) {
                try {
                    transaction.detach(infocenterFragment)
                } catch (e: Exception) {
                    Log.w(TAG, "hideInfoCenterFragment: $e")
                }
            }
            if (isActivityAtLeastResumed) transaction.commit()
        }
    }

    /**
     * Does nothing unless the current fragment is a location. When called from another thread, the
     * block runs later on the UI thread, outside this try.
     */
    override fun detachFragment(fragment: Fragment?) {
        val chaynsLocationFragment = getChaynsLocationFragment()
        if (chaynsLocationFragment != null) {
            try {
                activity.runOnUiThread {
                    val transaction = fragmentManager.beginTransaction()
                    // Looks up key -700 and shows it only if it is a ChaynsLocationFragment.
                    val locationFragment = getFragmentById(-700)
                    if (fragment != null && !fragment.isDetached) transaction.detach(
                        fragment
                    )
                    if (locationFragment is ChaynsLocationFragment) transaction.show(
                        locationFragment
                    )
                    if (isActivityAtLeastResumed) transaction.commitNow()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "detachFragment exception")
            }
        }
    }

    /**
     * The inverse of detachFragment. It attaches the fragment if needed, shows it, and hides a
     * location stored under -700, using the fragment's own parent manager.
     */
    override fun reattachFragment(currentFragment: Fragment?) {
        if (currentFragment == null) return
        try {
            activity.runOnUiThread {
                val transaction = currentFragment.parentFragmentManager.beginTransaction()
                val locationFragment = getFragmentById(-700)
                if (currentFragment.isDetached) transaction.attach(currentFragment)
                transaction.show(currentFragment)
                if (locationFragment is ChaynsLocationFragment) transaction.hide(
                    locationFragment
                )
                if (isActivityAtLeastResumed) transaction.commitNow()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "reattachFragment exception")
        }
    }

    override fun setFragmentsColorMode() {
        val size = fragmentsList.size()
        try {
            // Only fragments tracked in fragmentsList are refreshed. An exception stops the loop
            // for the remaining entries.
            for (i in 0 until size) {
                val fragment = fragmentsList.valueAt(i)
                if (fragment is NewURLFragment) (fragment as NewURLFragment).reloadColormode() else if (fragment is IntercomThreadFragment) (fragment as IntercomThreadFragment).reloadColorMode() else if (fragment is ChaynsLocationFragment) (fragment as ChaynsLocationFragment).reloadColormode()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            Log.e(TAG, e, "setFragmentsColorMode exception")
        }
    }

    /**
     * Create a ChaynsLocationFragment with the given bundle and return it.
     */
    override fun createChaynsLocation(locationBundle: Bundle): Fragment {
        // Instantiated through the manager's fragmentFactory with the activity's class loader, so
        // a custom factory set on the manager is used.
        val fragment = fragmentManager.fragmentFactory.instantiate(
            activity.classLoader,
            ChaynsLocationFragment::class.java.name
        )
        fragment.arguments = locationBundle
        return fragment
    }

    // endregion

    // region - Private methods

    private val isActivityAtLeastResumed: Boolean
        get() {
            // Commits are safe until the fragment manager of the activity passed to init saved its
            // state (from onCreate on, not only once resumed: a tapp selected while the screen is
            // created must be added, or it is never shown).
            return ::fragmentManager.isInitialized && !fragmentManager.isStateSaved && !fragmentManager.isDestroyed
        }

    /**
     * Remove a fragment from memory and destroy any resources it had allocated.
     *
     * @param fragment the fragment to remove.
     */
    private fun removeFragment(fragment: Fragment) {
        // A destroyed manager skips the transaction, but the web view callbacks below are still
        // removed.
        if (!fragmentManager.isDestroyed) {
            try {
                val transaction = fragmentManager.beginTransaction()
                // The remove is committed only while the state has not been saved.
                if (isActivityAtLeastResumed) transaction.remove(fragment).commitNow()
                fragmentManager.fragments.remove(fragment)
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e(TAG, e, "removeFragment exception")
            }
        }
        // The callbacks of the fragment's web view are removed whether or not the transaction ran.
        if (fragment is NewURLFragment) {
            val webView = (fragment as NewURLFragment).webView
            if (webView != null) {
                val chaynsWebView = webView.chaynsWebView
                chaynsWebView?.removeCallbacks()
            }
        } else if (fragment is ChaynsLocationFragment) {
            val locationWebView = fragment.webView
            locationWebView?.chaynsWebView?.removeCallbacks()
        }
    }

    // Hide all fragments of the fragment manager except the given one.
    private fun hideAllFragmentsExcept(
        fragmentTransaction: FragmentTransaction,
        visibleFragment: Fragment
    ) {
        // Only queues hide operations on the given transaction. The caller commits it, and
        // fragments that are already hidden are skipped.
        for (fragment in fragmentManager.fragments) {
            if (fragment !== visibleFragment) {
                if (!fragment.isHidden) {
                    fragmentTransaction.hide(fragment)
                }
            }
        }
    }

    // endregion

    companion object {

        // region - Private properties

        private val TAG = NormalNavigationManager::class.java.name

        // endregion

        // region - Methods

        @JvmStatic
        var INSTANCE: NormalNavigationManager? = null
            get() {
                // Created on first read and reused by every later read.
                if (field == null) field = NormalNavigationManager()
                return field
            }
            /**
             * Only this class can replace the instance.
             */
            private set

        // endregion
    }
}
