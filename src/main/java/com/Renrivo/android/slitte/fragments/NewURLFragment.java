/*
 * Shows one tapp's web page in a swipe-to-refresh web view and keeps that view across activity
 * recreation. onCreate reads the Tab and option flags from the arguments, and onCreateView builds
 * the layout and web view once. The first load goes through checkReloadOnRenewToken, which holds
 * back loading while the login token is expired and otherwise calls initLoadUrl. onPause saves the
 * web view state into m_webViewBundle, which later load paths restore instead of fetching the URL.
 * Light or dark colors and header shadow follow lastScrollY, which onScroll updates and
 * setBackgroundColor and checkHeaderLogo read; many methods reach SlitteActivity through its
 * static getInstance.
 */
package com.Renrivo.android.slitte.fragments;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.Renrivo.android.c2dm.C2DMMessageManager;
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged;
import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.helpers.NetworkUtils;
import com.Renrivo.android.helpers.SlitteURLHelper;
import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.IntercomThreadActivity;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.TobitLoginActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.components.CustomBottomNavigationView;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.fragments.base.BaseFragment;
import com.Renrivo.android.slitte.manager.ActionBarManager;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.manager.TabManager;
import com.Renrivo.android.slitte.util.ServerSetting;
import com.Renrivo.android.slitte.utils.events.EventBus;
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface;
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory;
import com.Renrivo.android.slitte.widgets.CounterFab;
import com.google.gson.Gson;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogstashData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class NewURLFragment extends BaseFragment implements ChaynsWebView.OnScrollWebViewCallback, ActionBarManager.FreakyScrolling, IChaynsWebView.CallBridge {

    /**
     * Tapp id that reloadColormode keeps out of location-based dark mode; system dark mode still
     * applies to it.
     */
    public final static int infoCenterTappId = 393112;
    private final static String TAG = NewURLFragment.class.getName();
    private ChaynsSwipeToRefreshWebView m_webView;
    private ProgressBar mpbURLTabLoading;
    /**
     * True from onResume until onPause; onScroll ignores every scroll event while it is false.
     */
    private boolean mTappVisibile;
    /**
     * Last vertical offset passed to onScroll, starting at 0. Zero means the page is at the top,
     * which gives the header the page background and a transparent shadow in setBackgroundColor
     * and decides when onScroll switches the header color.
     */
    private int lastScrollY;
    private ImageView m_itvTappImage;
    private View m_dummyHeader;
    /**
     * Null until the first onPause. Once set, onCreate skips the arguments, and initLoadUrl and
     * onCreateView restore this state instead of loading the URL.
     */
    private Bundle m_webViewBundle;
    /**
     * In kiosk mode, onPause and onResume do not pause or resume the web view; they only
     * unregister or register it on the EventBus.
     */
    private boolean m_IamKioskMode;
    private boolean showFragment;
    private RelativeLayout mUrlTappFragmentLayout;

    private boolean withoutPrrogressBar;
    private boolean withoutBackgorundIcon;


    private boolean withoutErrorPage;
    private boolean withoutLongLoadTimeout;
    private boolean withoutCodesAPI;
    /**
     * Set by initLoadUrl after a load call returns and cleared by loadTab; checkReloadOnRenewToken
     * loads only while this and the tab's loaded flag are both false.
     */
    private boolean loadedFirst;

    /**
     * Set by forceLoad so that onCreateView loads even for a tab that does not load on first show;
     * it is read only when the view is first built.
     */
    private boolean m_forceReload;
    /**
     * Remembers that a load was held back by an expired token, so the warning is logged once per
     * expiry and the later reload logs an info entry and clears it.
     */
    private boolean wasTokenExpired;
    /**
     * -1 until setBackgroundColor or reloadColormode runs, then 0 for light and 1 for dark. Since
     * -1 never matches, the first reloadColormode call always pushes a mode to the page.
     */
    private int currentColorMode = -1;

    /**
     * True when the app header is hidden; the web view then gets a top margin equal to the status
     * bar height instead of the layout's header margin.
     */
    private boolean hideHeader = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister call in onDestroy.
        EventBus.getInstance().register(this);
        // The retained instance keeps mUrlTappFragmentLayout, m_webViewBundle and the flags across activity
        // recreation. onCreateView reuses mUrlTappFragmentLayout instead of inflating again.
        setRetainInstance(true);
        Bundle arguments = getArguments();
        if (arguments != null) {
            try {
                // Arguments are read only while no web view state has been saved by onPause, so a
                // retained instance keeps its current tab and flags.
                if (m_webViewBundle == null) {
                    mTab = arguments.getParcelable("TAB_ARGS_PARCEL");

                    withoutPrrogressBar = arguments.getBoolean("TAB_WITOUT_PROGRESS_BAR");
                    withoutBackgorundIcon = arguments.getBoolean("TAB_WITOUT_BACKGOUND_ICON");
                    withoutErrorPage = arguments.getBoolean("TAB_WITHOUT_ERROR_PAGE");
                    withoutLongLoadTimeout = arguments.getBoolean("TAB_WITHOUT_LONG_LOAD_TIMEOUT");
                    withoutCodesAPI = arguments.getBoolean("TAB_WITHOUT_CODES_API");
                    showFragment = arguments.getBoolean("SHOWFRAGMENT");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // If a web view already exists, its tab is marked as not loaded so that the next load
        // decision fetches the URL again.
        if (getWebView() != null && getWebView().getTag() instanceof Tab) {
            ((Tab) getWebView().getTag()).setUrlLoaded(false);
        }
    }

    public RelativeLayout getUrlTappFragmentLayout() {
        return mUrlTappFragmentLayout;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        Tab tab = null;


        // The view tree and web view are built only once per instance. Later calls return the
        // retained mUrlTappFragmentLayout unchanged, so m_forceReload and the load decision below only matter on
        // the first build.
        if (mUrlTappFragmentLayout == null) {
            mUrlTappFragmentLayout = (RelativeLayout) inflater.inflate(R.layout.url_tapp_fragment, container, false);

            RelativeLayout placeholderContainer = (RelativeLayout) mUrlTappFragmentLayout.findViewById(R.id.rlTappPlaceholderContainer);
            RelativeLayout.LayoutParams paramsPlaceholderContainer = (RelativeLayout.LayoutParams) placeholderContainer.getLayoutParams();
            try {
                // Inside IntercomThreadActivity with an action bar, the layout gets no top margin.
                // The cast assumes the parent supplies FrameLayout params, and a cast failure is
                // caught below.
                if (getLifecycleActivity() instanceof IntercomThreadActivity && ((AppCompatActivity) getLifecycleActivity()).getSupportActionBar() != null) {
                    ViewGroup.LayoutParams layoutParams = mUrlTappFragmentLayout.getLayoutParams();
                    ((FrameLayout.LayoutParams) layoutParams).topMargin = 0;

                } else if (getLifecycleActivity() instanceof SlitteActivity) {

                    // In SlitteActivity a small screen hides the header: top margin 0 and
                    // hideHeader true. Any other screen size uses the dimension resource as top
                    // margin.
                    int headerTopMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
                    // isDeviceSmall is true only when an activity instance exists and reports a
                    // small screen; a missing instance counts as not small.
                    boolean isDeviceSmall =
                            SlitteActivity.getInstance() == null || !SlitteActivity.getInstance().isScreenSmall() ? false : true;
                    hideHeader = isDeviceSmall;
                    int topMargin = isDeviceSmall ? 0 : headerTopMargin;
                    ViewGroup.LayoutParams layoutParams = mUrlTappFragmentLayout.getLayoutParams();

                    ((RelativeLayout.LayoutParams) layoutParams).topMargin = topMargin;


                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // When tabs show a title image, the placeholder is pushed down by its dimension;
            // otherwise it starts at the top.
            if (TabManager.getINSTANCE().isWithTitleImage()) {
                paramsPlaceholderContainer.topMargin = (int) getResources().getDimension(R.dimen.placeholder_top_margin);
            } else {
                paramsPlaceholderContainer.topMargin = 0;
            }

            mpbURLTabLoading = (ProgressBar) mUrlTappFragmentLayout.findViewById(R.id.pbURLTabLoading);

            CounterFab fab = (CounterFab) mUrlTappFragmentLayout.findViewById(R.id.fabWebView);

            // The tab attached to an existing web view takes priority over mTab from the
            // arguments.
            if (getWebView() != null && getWebView().getTag() instanceof Tab) {
                tab = (Tab) getWebView().getTag();
            } else {
                tab = mTab;
            }

            //set loading spinner color
            int loadingSpinnerColor = getColorWithAlpha(ColorManager.getINSTANCE().getTitle(), 0.5f);
            // ChaynsId tapps get a white progress bar background. The bar itself is tinted with
            // the title color at half its alpha, computed by getColorWithAlpha.
            mpbURLTabLoading.setBackgroundColor(tab.isChaynsIdTapp() ? Color.WHITE : ColorManager.getINSTANCE().getProgressBarBackground());
            mpbURLTabLoading.getProgressDrawable().setColorFilter(loadingSpinnerColor, PorterDuff.Mode.SRC_ATOP);

            // The placeholder carries the tab as its tag.
            placeholderContainer.setTag(tab);

            // Any earlier web view is destroyed before a new one replaces m_webView.
            if (getWebView() != null) {
                getWebView().destroy();
            }
            // With this flag the web view is built with a null progress bar, and later code that
            // checks mpbURLTabLoading skips its adjustments.
            if (withoutPrrogressBar) {
                mpbURLTabLoading = null;
            }
            // The swipe-to-refresh wrapper gets the placeholder, progress bar, fab, this fragment
            // as its callback, and the tab to show.
            m_webView =
                    new ChaynsSwipeToRefreshWebView(getLifecycleActivity(), placeholderContainer, mpbURLTabLoading, fab, this,
                            tab);


            m_webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
            if (m_webView.getRefreshView() != null) {
                m_webView.getRefreshView().setOverScrollMode(View.OVER_SCROLL_NEVER);

                ChaynsWebView webview = m_webView.getRefreshView();
                // Page calls from this web view are handled as the main web view type.
                webview.setCallsInterface(new ChaynsCallsInterface(webview, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW));

                if (withoutErrorPage) {
                    webview.disableChaynsWebViewClientErrorPage();
                }

                if (withoutLongLoadTimeout) {
                    webview.disableChaynsWebViewClientLongLoadTimeout();
                }
            }
            placeholderContainer.setVisibility(View.VISIBLE);

            // This background image covers the page area while nothing is loaded.
            // checkReloadOnRenewToken shows it while the token is expired and hides it once
            // loading starts.
            m_itvTappImage = (ImageView) placeholderContainer.findViewById(R.id.itvTappBackground);
            if (SlitteApp.Companion.isChaynsApp()) {


                if (TabManager.getINSTANCE()
                    .findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid)) != null) {
                    int tappId = TabManager.getINSTANCE()
                        .findFirstTappInGroup(SlitteApp.Companion.getAppContext().getResources().getInteger(R.integer.general_group_tappid))
                        .getTappID();
                }

                // Only tabs that load on first show display the image here.
                if (tab != null && tab.loadOnFirstShow()) {
                    if (m_itvTappImage != null) {
                        m_itvTappImage.setVisibility(View.VISIBLE);
                    }
                }
            }

            if (SlitteApp.Companion.isChaynsApp()) {
                if (container != null && getLifecycleActivity() instanceof SlitteActivity) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) container.getLayoutParams();
                    int topMargin = SlitteApp.Companion.getStatusBarHeight();
                    DisplayMetrics display = Resources.getSystem().getDisplayMetrics();
                    float density = display.density;
                }
            }
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // With the header hidden inside SlitteActivity, the web view starts below the status
            // bar; otherwise it has no top margin.
            layoutParams.topMargin = hideHeader && getLifecycleActivity() instanceof SlitteActivity ? SlitteApp.Companion.getStatusBarHeight() : 0;
            m_webView.setLayoutParams(layoutParams);

            // Inside TobitLoginActivity no background or header colors are set here.
            if (!(getLifecycleActivity() instanceof TobitLoginActivity)) {
                setBackgroundColor();
            }
            m_dummyHeader = mUrlTappFragmentLayout.findViewById(R.id.llUrlTappContainer);

            ((RelativeLayout) mUrlTappFragmentLayout.findViewById(R.id.llUrlTappContainer)).addView(m_webView);

            // Applies a kiosk mode that setIamKioskMode stored before the web view existed.
            if (getWebView() != null) {
                getWebView().setKioskMode(m_IamKioskMode);
            }
            // For header-inject tapps, the refresh spinner runs from the action bar height down to
            // that height plus 50, and this fragment becomes the scroll listener so that onScroll
            // drives header color and onTappScroll.
            if (tab.isInjectHeader()) {
                m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50); //if the tapp is in headerinject mode then move the refresh spinner below the header
                m_webView.getRefreshView().setOnScrollListener(this);
                if (mpbURLTabLoading != null) {
                    RelativeLayout.LayoutParams progressParam = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
                    mpbURLTabLoading.setLayoutParams(progressParam);
                }
            }

            // The marker text anywhere in the URL, in any letter case, turns pull to refresh off.
            if (tab.getUrl() != null && tab.getUrl().toLowerCase().contains("##disablepulltorefresh##")) {
                m_webView.disablePullToRefresh(false);
            }
            // Without saved state, a tab still flagged as loaded is reset, because the new web
            // view holds no page yet.
            if (m_webViewBundle == null && tab.isUrlLoaded()) {
                tab.setUrlLoaded(false);
                ((Tab) getWebView().getTag()).setUrlLoaded(false);
            }
            // The URL is loaded now only for an unloaded tab that loads on first show or was
            // forced. Any other tab restores saved state if there is some; otherwise it waits for
            // loadTab or onVisible.
            if (!tab.isUrlLoaded() && (tab.loadOnFirstShow() || m_forceReload)) {
                checkReloadOnRenewToken();
            } else {
                if (m_webViewBundle != null) {
                    m_webView.restoreState(m_webViewBundle);
                }
            }
        }

        // Every call returns the same retained layout.
        return mUrlTappFragmentLayout;
    }

    public boolean isLoadedFirst() {
        return loadedFirst;
    }

    /**
     * Saved state takes priority over a network load. In the chayns app the plain server URL is
     * loaded; otherwise the request carries a Bearer token when there is one and the app version
     * code. Both loaded flags are set only after the load call returns; an exception is logged and
     * leaves them unchanged.
     */
    private void initLoadUrl(Tab tab) {
        try {
            if (m_webViewBundle != null) {
                m_webView.restoreState(m_webViewBundle);
            } else {
                if (SlitteApp.Companion.isChaynsApp()) {

                    getWebView().loadUrl(ServerSetting.url(tab.getUrl()));
                } else {
                    Map<String, String> header = new HashMap<>();
                    // requireNonNull throws when no LoginManager instance exists; the catch below
                    // then logs it and nothing loads.
                    String currentToken = Objects.requireNonNull(LoginManager.Companion.getInstance()).getCurrentToken();
                    if (currentToken != null) {
                        header.put("Authorization", "Bearer " + currentToken);
                    }
                    header.put("X-mychanys", "" + (StaticMethods.getVersionCode(Objects.requireNonNull(SlitteApp.Companion.getAppContext()))));
                    getWebView().loadUrl(ServerSetting.url(tab.getUrl()), header);
                }
            }
            ((Tab) getWebView().getTag()).setUrlLoaded(true);
            loadedFirst = true;
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "initLoadUrl exception");
        }
    }

    /**
     * Acts only in the chayns app: it reloads mTab's URL after replaceURLParams and sends the
     * current Bearer token, if any, and the version code. Outside the app it does nothing.
     */
    public void reloadToken() {
        try {
            if (SlitteApp.Companion.isChaynsApp()) {
                Map<String, String> header = new HashMap<>();
                String currentToken = Objects.requireNonNull(LoginManager.Companion.getInstance()).getCurrentToken();
                if (currentToken != null) {
                    header.put("Authorization", "Bearer " + currentToken);
                }
                header.put("X-mychanys", "" + (StaticMethods.getVersionCode(Objects.requireNonNull(SlitteApp.Companion.getAppContext()))));
                getWebView().loadUrl(ServerSetting.url(SlitteURLHelper.Companion.replaceURLParams(mTab.getUrl())), header);

            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, "ReloadToken. Exception");
        }
    }

    /**
     * Tells the page about a light or dark mode change, either through its design-setting callback
     * or by reloading it, and records the mode sent in currentColorMode.
     */
    public void reloadColormode() {
        boolean darkModeOn = false;
        if (SlitteApp.Companion.isChaynsApp()) {
            if (SlitteActivity.getInstance() != null && getLifecycleActivity() instanceof SlitteActivity) {
                // Because && binds tighter than ||, system dark mode alone sets dark mode.
                // Location dark mode counts only for tapps other than infoCenterTappId; for
                // example, that tapp with dark location mode and light system mode stays light.
                if ((mTab == null || mTab.getTappID() != infoCenterTappId) &&
                    (SlitteActivity.getInstance() != null &&
                        SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK)
                    || SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())) {
                    darkModeOn = true;
                }
            }
        }
        int darkModeInt = darkModeOn ? 1 : 0;
        // Nothing happens when the mode equals the last one recorded, so repeated calls do not
        // reload the page.
        if (getWebView() != null && darkModeInt != currentColorMode) {

            // A page that registered for design-setting changes gets 1 or 0 without a reload. Any
            // other page is reloaded on the main thread with its URL params replaced.
            if (getWebView().getChaynsWebView().hasCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)) {
                try {
                    DesignSettingsChanged.DesignSettingsResponse
                        response = new DesignSettingsChanged.DesignSettingsResponse(darkModeInt);

                    getWebView().getChaynsWebView().getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE).callback(response);
                } catch (Exception exception) {
                    exception.printStackTrace();
                    Log.e(TAG, exception, "Update color exception");
                }
            } else {
                Handler mainHandler = new Handler(Looper.getMainLooper());
                Runnable reloadWebview = () -> getWebView().loadUrl(ServerSetting.url(SlitteURLHelper.Companion.replaceURLParams(mTab.getUrl())));
                mainHandler.post(reloadWebview);
            }
            currentColorMode = darkModeInt;
        }
    }

    /**
     * Outside the listed activities or the chayns app, the page and layout become transparent with
     * white header text, and this counts as dark for the status bar. Inside, light or dark colors
     * apply. At lastScrollY 0 the header takes the page background with a transparent shadow; when
     * scrolled it takes the nav bar background and border. With no network, the offline header is
     * shown.
     */
    public void setBackgroundColor() {
        if (m_webView != null && getLifecycleActivity() != null) {
            Integer whiteTransparent = ContextCompat.getColor(getLifecycleActivity(), R.color.fragment_background_light_mode);

            boolean darkModeIsOn = false;
            if (SlitteApp.Companion.isChaynsApp() && SlitteActivity.getInstance() != null &&
                (getLifecycleActivity() instanceof SlitteActivity || getLifecycleActivity() instanceof IntercomThreadActivity || getLifecycleActivity() instanceof WebActivity)) {
                if ((SlitteActivity.getInstance() == null ||
                    SlitteActivity.getInstance().getLocationColorMode() != ColorManager.MODE.DARK) &&
                        !SlitteApp.Companion.isDarkModeOn(SlitteActivity.getInstance())) {
                    m_webView
                        .setBackgroundColor(ContextCompat.getColor(getLifecycleActivity(), R.color.fragment_background_light_mode));
                    mUrlTappFragmentLayout.setBackgroundColor(ContextCompat.getColor(getLifecycleActivity(), R.color.fragment_background_light_mode));
                    if (SlitteActivity.getInstance() != null) {
                        int shadowColor = lastScrollY == 0 ? Color.TRANSPARENT : ContextCompat
                            .getColor(getLifecycleActivity(), R.color.custom_bootom_nav_bar_border_light_mode);
                        int colorInt = lastScrollY == 0 ? ContextCompat
                            .getColor(getLifecycleActivity(), R.color.fragment_background_light_mode) : ContextCompat
                            .getColor(getLifecycleActivity(), R.color.custom_bootom_nav_bar_background_light_mode);
                        SlitteActivity.getInstance().setHeaderBackground(colorInt, shadowColor);
                        SlitteActivity.getInstance().setHeaderTextColor(Color.BLACK);
                        SlitteActivity.getInstance()
                            .setChaynsIconColor(ContextCompat.getColor(getLifecycleActivity(), R.color.chayns_app_main_color));

                        if (!NetworkUtils.isNetworkAvailable()) {
                            SlitteActivity.getInstance().showHideOfflineHeader();
                        }
                    }
                } else {
                    // In dark mode the header text and icon turn white, and darkModeIsOn makes the
                    // status bar text light below.
                    m_webView
                        .setBackgroundColor(ContextCompat.getColor(getLifecycleActivity(), R.color.fragment_background_dark_mode));
                    mUrlTappFragmentLayout.setBackgroundColor(ContextCompat.getColor(getLifecycleActivity(), R.color.fragment_background_dark_mode));
                    int shadowColor = lastScrollY == 0 ? Color.TRANSPARENT : ContextCompat
                        .getColor(getLifecycleActivity(), R.color.custom_bootom_nav_bar_border_dark_mode);
                    int colorInt = lastScrollY == 0 ? ContextCompat
                        .getColor(getLifecycleActivity(), R.color.fragment_background_dark_mode) : ContextCompat
                        .getColor(getLifecycleActivity(), R.color.custom_bootom_nav_bar_background_dark_mode);
                    SlitteActivity.getInstance().setHeaderBackground(colorInt, shadowColor);

                    SlitteActivity.getInstance().setHeaderTextColor(Color.WHITE);
                    SlitteActivity.getInstance().setChaynsIconColor(Color.WHITE);

                    if (!NetworkUtils.isNetworkAvailable()) {
                        SlitteActivity.getInstance().showHideOfflineHeader();
                    }
                    darkModeIsOn = true;
                }
            } else {
                // The transparent branch still changes the header only when an activity instance
                // exists, and it shows the offline header when the network is down.
                m_webView.setBackgroundColor(Color.TRANSPARENT);
                mUrlTappFragmentLayout.setBackgroundColor(Color.TRANSPARENT);

                if (SlitteActivity.getInstance() != null) {
                    if (NetworkUtils.isNetworkAvailable()) {
                        SlitteActivity.getInstance().setHeaderBackground(Color.TRANSPARENT, Color.TRANSPARENT);
                        SlitteActivity.getInstance().setHeaderTextColor(Color.WHITE);
                        SlitteActivity.getInstance().setChaynsIconColor(Color.WHITE);
                    } else {
                        SlitteActivity.getInstance().showHideOfflineHeader();
                    }
                }
                darkModeIsOn = true;
            }
            // Status bar text color follows the chosen mode. Recording it in currentColorMode
            // means reloadColormode reacts only to a later change.
            SlitteApp.Companion.setStatusBarTextColor(getLifecycleActivity(), darkModeIsOn);

            currentColorMode = darkModeIsOn ? 1 : 0;
        }
    }

    /**
     * Injects the header into the page again. For header-inject tapps with a progress bar, it
     * moves the refresh spinner and the progress bar below the current action bar height.
     */
    public void recalculateView() {
        if (getWebView() != null) {
            getWebView().injectHeader();
            if (mTab != null && mTab.isInjectHeader()) {
                if (m_webView != null && mpbURLTabLoading != null) {
                    m_webView.setProgressViewOffset(true, ActionBarManager.getActionBarHeight(), ActionBarManager.getActionBarHeight() + 50);
                    //if the tapp is in headerinject mode then move the refresh spinner below the header
                    RelativeLayout.LayoutParams progressParam = (RelativeLayout.LayoutParams) mpbURLTabLoading.getLayoutParams();
                    progressParam.setMargins(0, ActionBarManager.getActionBarHeight(), 0, 0);
                    mpbURLTabLoading.setLayoutParams(progressParam);
                }
            }
        }
    }

    /**
     * Sets new WRAP_CONTENT params with a bottom margin of 10 to force a new layout pass. After
     * 100 ms the bottom margin field goes back to the fresh params' default, which oldBottomMargin
     * holds. The web view keeps the WRAP_CONTENT params afterwards, and any error is only printed.
     */
    public void forceRerenderWebview() {
        try {
            final RelativeLayout.LayoutParams params =
                new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            final Integer oldBottomMargin = params.bottomMargin;
            params.bottomMargin = 10;
            m_webView.setLayoutParams(params);
            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((RelativeLayout.LayoutParams) m_webView.getLayoutParams()).bottomMargin = oldBottomMargin;
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The inner web view is detached from its wrapper, emptied and destroyed. Each step sits in
     * its own try so that the EventBus unregister still runs if destroying fails.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            if (m_webView != null) {
                ChaynsWebView webView = m_webView.getRefreshView();
                m_webView.removeView(webView);
                webView.removeAllViews();
                webView.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            EventBus.getInstance().unregister(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Log.v(TAG, "onActivityCreated");

        super.onActivityCreated(savedInstanceState);

        if (savedInstanceState != null) {
            Log.v(TAG, "savedInstanceState war nicht null");
        }

        // Without a tab or a URL the method returns early, so the transparent background below is
        // never applied.
        if (mTab == null) {
            Log.w(TAG, "onActivityCreated - Args waren null!");
            return;
        }

        if (TextUtils.isEmpty(mTab.getUrl())) {
            Log.w(TAG, "onActivityCreated - Kein URLTab");
            return;
        }
        // ChaynsId tapps get a transparent root view.
        if (mTab != null && mTab.isChaynsIdTapp() &&
            getView() != null) {
            getView().setBackgroundColor(Color.TRANSPARENT);
        }

    }

    /**
     * With enabled true, the layout gets the header top margin and the web view a margin of 0.
     * With false, the layout margin is 0 and the web view sits below the status bar. Both margins
     * trade places, unlike resizeHeaderFragment, which also tracks hideHeader.
     */
    public void resizeFragmentHeader(boolean enabled) {
        if (mUrlTappFragmentLayout == null) {
            return;
        }
        int statusBarHeight = SlitteApp.Companion.getStatusBarHeight();
        int topMargin = 0;
        if (enabled) {
            topMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
            statusBarHeight = 0;
        }
        ViewGroup.LayoutParams layoutParams = mUrlTappFragmentLayout.getLayoutParams();

        ((RelativeLayout.LayoutParams) layoutParams).topMargin = topMargin;

        RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        webViewLayoutParams.topMargin = statusBarHeight;
        if (m_webView != null) {
            m_webView.setLayoutParams(webViewLayoutParams);

        }
    }


    /**
     * Here enabled means the header is hidden. The method acts only inside SlitteActivity and only
     * when the value differs from hideHeader, so repeating a state changes nothing.
     */
    public void resizeHeaderFragment(boolean enabled) {
        if (mUrlTappFragmentLayout != null && getLifecycleActivity() instanceof SlitteActivity && hideHeader != enabled) {
            hideHeader = enabled;
            int headerTopMargin = (int) getResources().getDimension(R.dimen.newurlfragment_top_margin);
            int topMargin;
            int margin;
            if (hideHeader) {
                margin = SlitteApp.Companion.getStatusBarHeight();
                topMargin = 0;

                // While hiding the header, status bar color and text follow system dark mode or
                // location dark mode.
                boolean darktheme =
                    SlitteApp.Companion.isDarkModeOn(getLifecycleActivity()) ||
                        SlitteActivity.getInstance() != null && SlitteActivity.getInstance().getLocationColorMode() == ColorManager.MODE.DARK;
                SlitteApp.Companion.setStatusBarColor(getLifecycleActivity(), darktheme);
                SlitteApp.Companion.setStatusBarTextColor(getLifecycleActivity(), darktheme);

            } else {
                topMargin = headerTopMargin;
                margin = 0;
            }


            ViewGroup.LayoutParams layoutParams = mUrlTappFragmentLayout.getLayoutParams();

            ((RelativeLayout.LayoutParams) layoutParams).topMargin = topMargin;

            RelativeLayout.LayoutParams webViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            webViewLayoutParams.topMargin = margin;
            if (m_webView != null) {
                m_webView.setLayoutParams(webViewLayoutParams);

            }
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        mTappVisibile = true;


        // The bottom navigation selects this tapp only when the fragment is visible, the smart
        // client is not shown, and the preload status map holds true for this tapp id. The same id
        // is also stored in the app and in TabManager.
        if (mTab != null && isVisible() && getLifecycleActivity() instanceof SlitteActivity &&
            (SlitteActivity.getInstance() == null || !SlitteActivity.getInstance().isSmartClientVisible()) &&
            SlitteActivity.getInstance() != null &&
            SlitteActivity.getInstance().getPreLoadPagesStatus().containsKey(mTab.getTappID()) &&
            SlitteActivity.getInstance().getPreLoadPagesStatus().get(mTab.getTappID())) {
            SlitteApp.Companion.setCurrentTappId(mTab.getTappID());

            TabManager.getINSTANCE().setCurrentTappId(mTab.getTappID());
            CustomBottomNavigationView bottomNavigationView = SlitteActivity.getInstance().getCustomBottomNavigationView();
            if (bottomNavigationView != null) {
                bottomNavigationView.selectTapp(mTab.getTappID());
            }
        }

        if (getWebView() != null) {
            try {
                // Outside kiosk mode a visible fragment resumes the global web view timers and
                // this web view. A hidden fragment, or one in kiosk mode, only registers its web
                // view on the EventBus.
                if (!m_IamKioskMode) {
                    if (isVisible()) {
                        getWebView().resumeTimers();
                        getWebView().onResume();
                    } else {
                        try {
                            EventBus.getInstance().register(getWebView());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        EventBus.getInstance().register(getWebView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales only the alpha channel and keeps the color channels. For example, alpha 255 with
     * ratio 0.5 gives round(127.5) = 128.
     */
    private int getColorWithAlpha(int color, float ratio) {
        int alpha = Math.round(Color.alpha(color) * ratio);
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(alpha, r, g, b);
    }

    /**
     * The result is a power of two. For a 4000x3000 image and a request of 1000x750, the halves
     * are 2000x1500; size 1 passes both checks and doubles to 2, and 2000/2 = 1000 is not above
     * 1000, so the method returns 2.
     */
    private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while (((halfHeight / inSampleSize) > reqHeight) && ((halfWidth / inSampleSize) > reqWidth)) {
                inSampleSize *= 2;
            }
        }

        return inSampleSize;
    }

    /**
     * The first pass reads only the image size into options; the second decodes at the reduced
     * size. BitmapFactory returns null when the file cannot be decoded.
     */
    private Bitmap decodeSampledBitmap(String path, int reqWidth, int reqHeight) {

        // First decode with inJustDecodeBounds=true to check dimensions
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        // Calculate inSampleSize
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);

        // Decode bitmap with inSampleSize set
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }


    @Override
    public void onPause() {
        super.onPause();

        mTappVisibile = false;

        if (getWebView() != null) {
            try {
                // Outside kiosk mode the web view pauses at once. pauseTimers, delayed as the
                // existing comment says, affects all web views in the process, which is why it
                // waits on the foreground check.
                if (!m_IamKioskMode) {
                    // timers are only paused if the app is still in background after a second
                    android.os.Handler handler = new android.os.Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!SlitteApp.Companion.isAppForeground()) {
                                if (getWebView() != null) {
                                    getWebView().pauseTimers();
                                }
                            }
                        }
                    }, 1000);
                    getWebView().onPause();
                } else {
                    try {
                        EventBus.getInstance().unregister(getWebView());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A new bundle on every pause holds the tab parcel and the web view state. From then
            // on, onCreate skips its arguments and the load paths restore this state.
            m_webViewBundle = new Bundle();

            Tab args = (Tab) getWebView().getTag();
            m_webViewBundle.putParcelable("TAB_ARGS_PARCEL", args);

            getWebView().saveState(m_webViewBundle);
        }
    }


    /**
     * Returns the inner web view, or null before onCreateView has built the wrapper.
     */
    public ChaynsWebView getWebView() {
        if (m_webView != null) {
            return m_webView.getRefreshView();
        }
        return null;
    }

    public ChaynsSwipeToRefreshWebView getRefreshableView() {
        return m_webView;
    }

    public boolean getRefreshableViewEnabled() {
        return m_webView != null ? m_webView.isEnabled() : false;
    }

    /**
     * Stores the tab and also tags an existing web view with it, since the load paths and onPause
     * read the tab from that tag.
     */
    public void setTab(Tab tab) {
        mTab = tab;
        if (getWebView() == null) {
            return;
        }
        getWebView().setTag(mTab);
    }

    /** Shows another tapp in this page view (outside the chayns app one page view serves every tapp). */
    public void loadTab(Tab tab) {
        // Both the tab's loaded flag and loadedFirst are cleared, so checkReloadOnRenewToken loads
        // the new URL unless the token is expired.
        setTab(tab);
        tab.setUrlLoaded(false);
        loadedFirst = false;
        checkReloadOnRenewToken();
    }

    /**
     * Only matters when called before the first onCreateView, which is the only place
     * m_forceReload is read.
     */
    public void forceLoad() {
        m_forceReload = true;
    }


    /**
     * t is the new vertical offset. Leaving the top turns the header color change on, and
     * returning to 0 turns it off. Moving from 100 to 130 calls onTappScroll with -30 and 130,
     * unless the menu is open. lastScrollY is updated afterwards because both checks need the
     * previous value.
     */
    @Override
    public void onScroll(int l, int t) {
        if (!mTappVisibile) {
            return;
        }

        //Add shadow to header when scrolling
        if (SlitteActivity.getInstance() != null && mTab != null) {
            if (lastScrollY == 0) {
                SlitteActivity.getInstance().changeHeaderColor(true);
            } else if (t == 0) {
                SlitteActivity.getInstance().changeHeaderColor(false);
            }
        }

        SlitteActivity slitteActivity =
            getLifecycleActivity() instanceof SlitteActivity ? (SlitteActivity) getLifecycleActivity() : null;
        if (slitteActivity != null) {
            if (!TabManager.getINSTANCE().getMenuOpened()) {    // if menu opened, does not scroll webView and header
                slitteActivity.onTappScroll(-(t - lastScrollY), t);
            }
        }

        lastScrollY = t;

        if (SlitteActivity.getInstance() != null) {
            checkHeaderLogo(true);
        }
    }

    /**
     * The threshold comes from a dimension resource, read through the app context or the activity,
     * or is 0 when neither exists. At exactly the threshold nothing changes.
     * SlitteActivity.getInstance must not be null, or requireNonNull throws.
     */
    public void checkHeaderLogo(boolean animate) {
        int headerShowTreshold;
        if (SlitteApp.Companion.getAppContext() != null) {
            headerShowTreshold = (int) SlitteApp.Companion.getAppContext().getResources().getDimension(R.dimen.show_header_logo_threshold);
        } else if (getLifecycleActivity() == null) {
            headerShowTreshold = 0;
        } else {
            headerShowTreshold = (int) getLifecycleActivity().getResources().getDimension(R.dimen.show_header_logo_threshold);
        }
        if (lastScrollY > headerShowTreshold) {
            Objects.requireNonNull(SlitteActivity.getInstance()).showHeaderInformation(true, animate);
        } else if (lastScrollY < headerShowTreshold) {
            Objects.requireNonNull(SlitteActivity.getInstance()).showHeaderInformation(false, animate);
        }
    }

    /**
     * An IntercomThreadActivity gets only the reload check. A SlitteActivity also gets the logo
     * state, colors and its scroll position re-applied to the header.
     */
    public void onVisible() {
        FragmentActivity activity = getLifecycleActivity();
        if (activity instanceof IntercomThreadActivity) {
            checkReloadOnRenewToken();
        }

        if (!(activity instanceof SlitteActivity)) {
            return;
        }
        checkHeaderLogo(false);

        SlitteActivity slittActivity = (SlitteActivity) activity;
        ChaynsWebView webview = getWebView();
        if (webview == null) {
            return;
        }
        checkReloadOnRenewToken();

        setBackgroundColor();
        int wvsY = webview.getScrollY();

        // A scrolled page reports its offset to the activity as if scrolled from 0. A page at the
        // top also receives queued pushes.
        if (wvsY > 0) {
            webview.scrollTo(0, wvsY);
            slittActivity.onTappScroll(-wvsY, wvsY);
        } else {
            webview.scrollTo(0, 0);
            slittActivity.onTappScroll(0, 0);

            // Once the page has finished loading, queued notifications for this tapp are removed
            // from the manager and dispatched one by one as chaynsPush window events carrying
            // their JSON. Each is delivered once, and null entries are skipped.
            if (mTab != null && mTab.getTappID() > 0) {
                if (m_webView != null && m_webView.getRefreshView() != null &&
                    !m_webView.getRefreshView().isWebViewLoading()) {
                    ArrayList<JsonPushEventModel>
                        tmpJsonArr =
                        C2DMMessageManager.getInstance().getAndRemoveGroupedNotifications(String.valueOf(mTab.getTappID()));
                    if (tmpJsonArr != null && tmpJsonArr.size() > 0) {

                        for (int i = 0; i < tmpJsonArr.size(); i++) {
                            JsonPushEventModel jsonPush = tmpJsonArr.get(i);

                            if (jsonPush != null) {

                                String jsScript =
                                    "var chaynsEventPush = new CustomEvent('chaynsPush',{bubbles: true});if " +
                                        "(typeof chaynsEventPush != 'undefined'){chaynsEventPush.chaynsData = " + new Gson().toJson(jsonPush) +
                                        ";window.dispatchEvent(chaynsEventPush);}";
                                getWebView().evaluateJavascript(jsScript, null);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * A tab that is not yet loaded loads only while the token is valid; with an expired token the
     * background image stays and a warning is logged once. On a valid token,
     * checkAccessTokenChange runs first, and initLoadUrl loads the URL when it returns false. A
     * loaded tab only runs checkAccessTokenChange and clears the expiry flag.
     */
    public void checkReloadOnRenewToken() {
        Tab tab = getTab();
        if (tab == null) {
            return;
        }

        if (!tab.isUrlLoaded() && !loadedFirst) {
            LoginManager loginManager = LoginManager.Companion.getInstance();
            // A missing LoginManager counts as a valid token, so loading goes ahead.
            if (loginManager != null && LoginManager.Companion.getInstance().isWebTokenExpired()) {
                if (!wasTokenExpired) {
                    String personId = LoginManager.Companion.getInstance().getCurrentPersonId();
                    if (personId == null) {
                        personId = "null";
                    }
                    Log.w(TAG, "Token expired. Prevent loading Tapp.",
                        new LogstashData().setPersonId(personId).add("tappId", Integer.valueOf(tab.getTappID())));
                }
                wasTokenExpired = true;
                if (m_itvTappImage != null) {
                    m_itvTappImage
                        .setVisibility(View.VISIBLE);
                }
            } else {
                if (m_itvTappImage != null) {
                    m_itvTappImage.setVisibility(View.GONE);
                }
                boolean success = false;
                if (getWebView() != null && getWebView().getChaynsWebView() != null) {
                    success = getWebView().getChaynsWebView().checkAccessTokenChange();
                }
                if (!success) {
                    initLoadUrl(tab);
                }
                // After an earlier blocked load, an info entry records whether
                // checkAccessTokenChange succeeded, then the flag is cleared.
                if (wasTokenExpired) {
                    String personId = LoginManager.Companion.getInstance().getCurrentPersonId();
                    if (personId == null) {
                        personId = "null";
                    }
                    Log.i(TAG, "Reload Tapp after token expired.",
                        new LogstashData().setPersonId(personId).add("tappId", Integer.valueOf(tab.getTappID()))
                            .add("call66Executed", Boolean.valueOf(success)));
                    wasTokenExpired = false;
                }
            }
        } else {
            if (getWebView() != null) {
                getWebView().getChaynsWebView().checkAccessTokenChange();
                wasTokenExpired = false;
            }
        }
    }

    /**
     * sets the fagment into kioskmode
     *
     * @param kioskModeEnabled
     */
    public void setIamKioskMode(boolean kioskModeEnabled) {
        // Stored even without a web view, so onCreateView can apply it later and onPause and
        // onResume can read it.
        m_IamKioskMode = kioskModeEnabled;
        if (getWebView() == null) {
            return;
        }
        getWebView().setKioskMode(m_IamKioskMode);
    }

    /**
     * The header logo check reads lastScrollY, which this method does not update; only onScroll
     * changes it.
     */
    @Override
    public void scrollView(int scrollY) {
        if (getWebView() == null) {
            return;
        }
        getWebView().scrollTo(0, scrollY);
        checkHeaderLogo(false);
    }

    @Override
    public void setMenuOpened(boolean mMenuOpened) {
        menuOpend = mMenuOpened;
    }

    @Override
    public int getFABMargin() {
        return 0;
    }
}
