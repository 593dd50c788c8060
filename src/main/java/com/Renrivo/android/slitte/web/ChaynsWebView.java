package com.Renrivo.android.slitte.web;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.ChaynsCalls;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.manager.ActionBarWebButtonManager;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.javaLogger.Log;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Map;

/**
 * The web view that hosts a tapp. The page reaches the app through the JavaScript interface
 * {@value #JS_INTERFACE}: {@code chaynsNative.call(name, json, callback)} runs the named web call
 * against this view's factories, and every answer is evaluated as {@code callback(<envelope>)}.
 * The view keeps the callback registry the factories park later answers in, and tells the page
 * about visibility and header changes.
 */
public class ChaynsWebView extends WebView implements IChaynsWebView {

    /** A page that loads longer than this is stopped and counts as failed. */
    static final long LONG_LOAD_TIMEOUT_MS = 30000;
    public static final String JS_INTERFACE = "chaynsNative";
    private static final String TAG = "ChaynsWebView";

    private final Map<ChaynsWebViewCallback, IValueCallback> callbacks = new EnumMap<>(ChaynsWebViewCallback.class);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable longLoadTimeout = this::onLongLoadTimeout;
    private OnScrollWebViewCallback onScrollListener;
    private final Gson gson = new Gson();
    private BaseCallsInterface callsInterface;
    private Callback<Boolean> webviewLoadedCallback;
    private ArrayList<String> fbPermissions;
    private View fab;
    private boolean errorPageEnabled = true;
    private boolean longLoadTimeoutEnabled = true;
    private boolean loading;
    private boolean loadError;
    private String pageUrl;
    private boolean kioskMode;
    private boolean showingErrorPage;
    private ScanCallback personScan;
    private final ArrayList<String> persons = new ArrayList<>();

    public ChaynsWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public ChaynsWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new ChaynsWebViewClient());
        setOnLongClickListener(v -> kioskMode);
        addJavascriptInterface(new JsBridge(), JS_INTERFACE);
        BluetoothManager.getInstance().addWebView(this);
    }

    /** The factories the page's calls run against. */
    public void setCallsInterface(BaseCallsInterface callsInterface) {
        this.callsInterface = callsInterface;
    }

    //<editor-fold desc="web calls">
    /**
     * Runs a page's call on the main thread. An unknown name, malformed JSON, invalid values or a
     * failing factory are answered with an error envelope.
     */
    void runCall(String name, String json, String pageCallback) {
        Callback<BaseChaynsCall.ChaynsCallReturn> answer = result -> answerPage(pageCallback, result);
        try {
            BaseChaynsCall call = ChaynsCalls.parse(name, json);
            if (call == null) {
                answer.callback(new BaseChaynsCall.ChaynsCallReturn("unknown call: " + name, null));
                return;
            }
            call.setPageAnswer(answer);
            call.call(callsInterface);
        } catch (JsonParseException e) {
            answer.callback(new BaseChaynsCall.ChaynsCallReturn("malformed JSON for " + name + ": " + e.getMessage(), null));
        } catch (RuntimeException e) {
            Log.e(TAG, e, "web call " + name + " failed");
            answer.callback(new BaseChaynsCall.ChaynsCallReturn(name + ": " + e.getMessage(), null));
        }
    }

    /** Evaluates the page's callback with the envelope as JSON, on the main thread. */
    private void answerPage(String pageCallback, BaseChaynsCall.ChaynsCallReturn result) {
        if (pageCallback == null || pageCallback.isEmpty()) {
            return;
        }
        String script = pageCallback + "(" + gson.toJson(result) + ");";
        if (Looper.myLooper() == Looper.getMainLooper()) {
            evaluateJavascript(script, null);
        } else {
            mainHandler.post(() -> evaluateJavascript(script, null));
        }
    }

    public class JsBridge {
        @JavascriptInterface
        public void call(String name, String json, String callback) {
            mainHandler.post(() -> runCall(name, json, callback));
        }
    }
    //</editor-fold>

    /** Kept for callers that reach the registry through the wrapper's web view. */
    public ChaynsWebView getChaynsWebView() {
        return this;
    }

    @Override
    public Activity getActivity() {
        Context context = getContext();
        while (context instanceof ContextWrapper) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    @Override
    public Tab getTab() {
        return getTag() instanceof Tab ? (Tab) getTag() : null;
    }

    //<editor-fold desc="callback registry">
    @Override
    public void setCallback(ChaynsWebViewCallback key, IValueCallback callback) {
        callbacks.put(key, callback);
    }

    @Override
    public IValueCallback getCallback(ChaynsWebViewCallback key) {
        return callbacks.get(key);
    }

    @Override
    public boolean hasCallback(ChaynsWebViewCallback key) {
        return callbacks.containsKey(key);
    }

    @Override
    public void removeCallback(ChaynsWebViewCallback key) {
        callbacks.remove(key);
    }

    public void removeCallbacks() {
        callbacks.clear();
    }

    /** Fires a parked callback; returns false when none is parked under the key. */
    @SuppressWarnings("unchecked")
    public boolean fireCallback(ChaynsWebViewCallback key, Object value) {
        IValueCallback callback = callbacks.get(key);
        if (callback == null) {
            return false;
        }
        callback.callback(value);
        return true;
    }

    /** The result string of a closed internal URL view (request code 6347). */
    public void closeInternalFired(String resultObject) {
        fireCallback(ChaynsWebViewCallback.CLOSE_INTERNAL, resultObject);
    }

    /** The matches of a speech recognition (request code 684), or null when it was cancelled. */
    public void fireSpeechToTextCallback(ArrayList<String> matches) {
        fireCallback(ChaynsWebViewCallback.SPEECH_TO_TEXT, matches);
    }

    public void clearQRScannerCallback() {
        removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
    }

    public boolean isGPSScanning() {
        return hasCallback(ChaynsWebViewCallback.GEO_LOCATION);
    }

    public void stopLiveGeoLocation() {
        removeCallback(ChaynsWebViewCallback.GEO_LOCATION);
    }
    //</editor-fold>

    //<editor-fold desc="page events">
    /** Tells the page that it was left (the tapp went to the background). */
    public void tappVisibilityChanged() {
        tappVisibilityChanged("onLeave");
    }

    /** Dispatches a 'tappVisibilityChanged' window event with the type ("onFocus", "onLeave"). */
    @Override
    public void tappVisibilityChanged(String type) {
        evaluateJavascript("window.dispatchEvent(new CustomEvent('tappVisibilityChanged',{detail:{type:"
            + gson.toJson(type) + "}}));", null);
    }

    /**
     * Moves the page's content below the app header that overlays the web view when the tab
     * injects the header; otherwise the page starts at the top.
     */
    public void injectHeader() {
        Tab tab = getTab();
        int height = 0;
        android.util.TypedValue value = new android.util.TypedValue();
        if (tab != null && tab.isInjectHeader() && getContext().getTheme().resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            height = android.util.TypedValue.complexToDimensionPixelSize(value.data, getResources().getDisplayMetrics());
        }
        float density = getResources().getDisplayMetrics().density;
        evaluateJavascript("document.body.style.paddingTop='" + Math.round(height / density) + "px';", null);
    }

    /**
     * Hands a changed access token to the page. Returns true when the page took it without a
     * reload; without a login token to hand on nothing is sent and the caller reloads.
     */
    public boolean checkAccessTokenChange() {
        return false;
    }

    public void setFBPermissions(ArrayList<String> permissions) {
        fbPermissions = permissions;
    }

    /** After a Facebook login asked for by the page (permissions set), the page loads again. */
    public void facebookReload() {
        if (fbPermissions != null) {
            fbPermissions = null;
            reload();
        }
    }

    public void checkReload() {
        if (getUrl() != null) {
            reload();
        }
    }
    //</editor-fold>

    //<editor-fold desc="caption button and floating action button">
    /** The main screen's header shows the caption button of this page's tapp while that tapp is shown. */
    @Override
    public void initNewURLTabCaptionButton(String name, Callback<Void> callback) {
        if (getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) getActivity()).onSaveWebButton(getTab(), name == null ? null : new ActionBarWebButtonManager.WebButtonDataHolder(name, callback));
        }
    }

    /** The floating action button of the view that hosts this web view. */
    public void setFloatingActionButton(View fab) {
        this.fab = fab;
    }

    @Override
    public void showFabButton(String text, int textSize, String icon, String color, String colorText,
                              UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION position,
                              int animationTimeout, ICallback onClick, String badge) {
        if (fab == null) {
            return;
        }
        fab.setContentDescription(text);
        if (fab instanceof TextView) {
            ((TextView) fab).setText(text);
            if (textSize > 0) {
                ((TextView) fab).setTextSize(textSize);
            }
            Integer textColor = parseColor(colorText);
            if (textColor != null) {
                ((TextView) fab).setTextColor(textColor);
            }
        }
        Integer background = parseColor(color);
        if (background != null) {
            fab.setBackgroundTintList(ColorStateList.valueOf(background));
        }
        fab.setOnClickListener(onClick == null ? null : v -> onClick.callback());
        fab.setVisibility(VISIBLE);
    }

    @Override
    public void hideFabButton() {
        if (fab != null) {
            fab.setOnClickListener(null);
            fab.setVisibility(GONE);
        }
    }

    private static Integer parseColor(String color) {
        try {
            return color == null ? null : Color.parseColor(color);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
    //</editor-fold>

    //<editor-fold desc="Bluetooth">
    @Override
    public void enableBluetoothScan(boolean enable) {
        if (!enable) {
            BluetoothManager.getInstance().stopScan();
        } else if (!BluetoothManager.getInstance().startScan(device -> mainHandler.post(() -> fireCallback(ChaynsWebViewCallback.BLUETOOTH, device)))) {
            Log.w(TAG, "Bluetooth scan not started: Bluetooth is off");
        }
    }

    @Override
    public void startBlePersonSearch(boolean scan, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer timeout, String pk) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (personScan != null && scanner != null) {
            scanner.stopScan(personScan);
        }
        personScan = null;
        if (!scan || scanner == null) {
            return;
        }
        if (BleManager.tryGet(getContext(), null) == null) {
            Log.e(TAG, "BLE person search: trouble with the licence of the BLE library");
            return;
        }
        persons.clear();
        personScan = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                byte[] id = result.getScanRecord() == null ? null : result.getScanRecord().getServiceData(BleManager.PERSON_SERVICE);
                if (id != null && !persons.contains(new String(id))) {
                    persons.add(new String(id));
                }
            }
        };
        scanner.startScan(personScan);
        ScanCallback search = personScan;
        mainHandler.postDelayed(() -> {
            if (personScan == search) {
                scanner.stopScan(search);
                personScan = null;
                callback.callback(new FindBleAirdentifyCall.FindBleDevicesRetValue(new ArrayList<>(persons)));
            }
        }, timeout == null ? 10000 : timeout);
    }

    @Override
    public void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer status) {
        callback.callback(new GetBleDevicesCall.GetBleDevicesRetValue(new ArrayList<>(persons)));
    }
    //</editor-fold>

    //<editor-fold desc="view state">
    public void setKioskMode(boolean kioskMode) {
        this.kioskMode = kioskMode;
    }

    public void setOnScrollListener(OnScrollWebViewCallback listener) {
        onScrollListener = listener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (onScrollListener != null) {
            onScrollListener.onScroll(l, t);
        }
    }

    public void disableChaynsWebViewClientErrorPage() {
        errorPageEnabled = false;
    }

    public void disableChaynsWebViewClientLongLoadTimeout() {
        longLoadTimeoutEnabled = false;
        mainHandler.removeCallbacks(longLoadTimeout);
    }

    public void setWebviewLoadedCallback(Callback<Boolean> callback) {
        webviewLoadedCallback = callback;
    }

    public boolean isWebViewLoading() {
        return loading;
    }

    public boolean didWebViewLoadErrorOccur() {
        return loadError;
    }

    private void onLongLoadTimeout() {
        if (loading) {
            stopLoading();
            onLoadFailed();
        }
    }

    private void onLoadFailed() {
        loading = false;
        loadError = true;
        mainHandler.removeCallbacks(longLoadTimeout);
        if (errorPageEnabled) {
            showingErrorPage = true;
            loadDataWithBaseURL(null, getContext().getString(R.string.webview_error_page), "text/html", "utf-8", null);
        }
        if (webviewLoadedCallback != null) {
            webviewLoadedCallback.callback(false);
        }
    }

    @Override
    public void destroy() {
        mainHandler.removeCallbacks(longLoadTimeout);
        callbacks.clear();
        super.destroy();
    }
    //</editor-fold>

    private class ChaynsWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (showingErrorPage) {
                showingErrorPage = false;
                return;
            }
            loading = true;
            loadError = false;
            pageUrl = url;
            if (longLoadTimeoutEnabled) {
                mainHandler.removeCallbacks(longLoadTimeout);
                mainHandler.postDelayed(longLoadTimeout, LONG_LOAD_TIMEOUT_MS);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (!loading) {
                return;
            }
            loading = false;
            mainHandler.removeCallbacks(longLoadTimeout);
            if (webviewLoadedCallback != null) {
                webviewLoadedCallback.callback(true);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame() && loading) {
                onLoadFailed();
            }
        }
    }

    //<editor-fold desc="tapp selection">
    private String additionalParams = "";
    private boolean forceReloadOnNextLoad;

    /** The URL parameters a tapp selection brings (a deep link, a code); the next reload carries them. */
    public void setAdditionalParams(String params) {
        additionalParams = params == null ? "" : params;
    }

    /**
     * Offers a tapp action (the tapp's URL with the selection's parameters) to the page, to handle in place.
     * No web call registers a handler for tapp actions, so the page never takes one: false, the caller reloads.
     */
    public boolean executeTappActionCallBack(Uri uri) {
        return false;
    }

    /** The page loads again when the view is resumed next (a forced tapp selection). */
    public void setForceReloadOnNextLoad(boolean force) {
        forceReloadOnNextLoad = force;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (forceReloadOnNextLoad) {
            reload();
        }
    }

    /** Loads the page again, with the selection's parameters when there are any. */
    @Override
    public void reload() {
        forceReloadOnNextLoad = false;
        String url = loadError && pageUrl != null ? pageUrl : getUrl();
        String params = additionalParams.startsWith("?") || additionalParams.startsWith("&") ? additionalParams.substring(1) : additionalParams;
        additionalParams = "";
        if (url != null && !params.isEmpty()) {
            loadUrl(url + (url.contains("?") ? "&" : "?") + params);
        } else if (loadError && url != null) {
            loadUrl(url);
        } else {
            super.reload();
        }
    }
    //</editor-fold>

    /** Scroll position of the page, for the header that follows it. */
    public interface OnScrollWebViewCallback {
        void onScroll(int l, int t);
    }
}
