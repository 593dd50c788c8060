package com.Renrivo.android.slitte.web;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.data.model.Tab;
import com.Renrivo.android.slitte.utils.callbacks.ICallback;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;

/**
 * What the web-call factories see of the web view that hosts the page: its activity, the keyed
 * callback registry, and the host operations the factories hand on to it.
 */
public interface IChaynsWebView {

    Activity getActivity();

    Object getTag();

    /** The tapp shown in this view (the view's tag), or null. */
    Tab getTab();

    /** Parks a callback under a key (replacing an earlier one); the host fires it later. */
    void setCallback(ChaynsWebViewCallback key, IValueCallback callback);

    IValueCallback getCallback(ChaynsWebViewCallback key);

    boolean hasCallback(ChaynsWebViewCallback key);

    void removeCallback(ChaynsWebViewCallback key);

    void evaluateJavascript(String script, ValueCallback<String> resultCallback);

    void setKeepScreenOn(boolean keepScreenOn);

    void tappVisibilityChanged(String type);

    /** Shows the tapp's caption button with the name (null hides it); a click answers the callback. */
    void initNewURLTabCaptionButton(String name, Callback<Void> callback);

    void showFabButton(String text, int textSize, String icon, String color, String colorText,
                       UpdateFloatingActionButtonCall.Progress progress, UpdateFloatingActionButtonCall.FAB_POSITION position,
                       int animationTimeout, ICallback onClick, String badge);

    void hideFabButton();

    /** Starts (true) or stops the Bluetooth scan whose devices go to the BLUETOOTH callback. */
    void enableBluetoothScan(boolean enable);

    /** Looks for the persons advertising nearby (BLE library, licensed apps only) for timeout ms; scan false stops. */
    void startBlePersonSearch(boolean scan, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, Integer timeout, String pk);

    /** The persons the person search heard. */
    void getBleDevices(Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback, Integer status);

    /** Implemented by the fragments that host a web view. */
    interface CallBridge {
        int getFABMargin();
    }
}
