/*
 * Serves the page's QR and barcode calls on the host activity: showing and generating codes,
 * opening and closing scanners, and running a transparency scanner preview. Calls that drive the
 * sliding scanner only act when the host activity is a SlitteActivity and are ignored otherwise.
 * Scan results reach the page in one of two ways: through a callback registered on the web view
 * for the sliding scanner, or through the dialog's code listener for the bottom-sheet scanner.
 * Transparency scans all work on one dialog instance fetched at construction, whose preview is
 * stopped before each restart.
 */
package com.Renrivo.android.slitte.web.call;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.barcode.core.BarcodeUtils;
import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.colors.ColorManager;
import com.Renrivo.android.slitte.BarcodeActivity;
import com.Renrivo.android.slitte.PayByAppCardActivity;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.manager.LoginManager;
import com.Renrivo.android.slitte.qrscanner.QRScannerDialog;
import com.Renrivo.android.slitte.qrscanner.TransparencyBarcodeScannerDialog;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsQRCodeFactory implements QRCodeFactory {

    /**
     * Action broadcast to close the camera activity when a hidden scan is requested and the
     * sliding scanner is disabled.
     */
    private static final String BROADCAST_FINISH_ACTIVITY = "BROADCAST_FINISH_CAMERA_ACTIVITY";

    private IChaynsWebView webView;

    /**
     * Taken once from getInstance; every transparency scan in this class stops and starts the
     * preview on this same object.
     */
    private final TransparencyBarcodeScannerDialog transparencyBarcodeScannerDialog;

    public ChaynsQRCodeFactory(IChaynsWebView webView) {
        this.webView = webView;
        this.transparencyBarcodeScannerDialog = TransparencyBarcodeScannerDialog.getInstance();
    }

    @Override
    public void showQRCode(final String data) {
        // The intent is built with the application context but started from the web view's
        // activity, so it opens in that activity's task.
        final Intent showQRIntent = new Intent(SlitteApp.Companion.getAppContext(), BarcodeActivity.class);
        showQRIntent.putExtra(BarcodeActivity.INTENT_QR_CODE_DATA, data);
        webView.getActivity().startActivity(showQRIntent);
    }

    @Override
    public void generateQRCode(final String data, final Callback<String> callback) {
        // Answers with a Base64 image at a fixed 512 by 512 size; the page cannot choose the size.
        callback.callback(BarcodeUtils.createQRCodeBase64(data, 512, 512));
    }

    @Override
    public void scanQRCode(final QRScanCall.CameraType cameraType,
                           final Callback<QRScanCall.QRScanCallResponse> callback,
                           final int textPosition,
                           final boolean hidden, final boolean openSettings,
                           final boolean blendTask,
                           final String message,
                           final String color,
                           final boolean closeOnSuccess,
                           final boolean geolocation,
                           final boolean returnSameResultWithoutTimeout,
                           final String mode,
                           final QRScanCall.CodeType reduceToCodeType,
                           final int[] limit) {

        // Hidden means close the scanner rather than open one; which scanner gets closed depends
        // on whether the sliding scanner is enabled.
        if (hidden) {
            if (SlitteApp.Companion.isEnableSlidingQrScanner()) {

                // Hosts other than SlitteActivity have no sliding scanner, so nothing happens for
                // them.
                if (webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
                }
            } else {
                webView.getActivity().sendBroadcast(new Intent(BROADCAST_FINISH_ACTIVITY));
            }
        } else {

            if (SlitteApp.Companion.isEnableSlidingQrScanner()) {

                // The sliding scanner reports results through this web view callback, so it is
                // registered before the scanner opens; of the many parameters only camera type,
                // geolocation, code type and limit are passed on.
                webView.setCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED,
                        (IValueCallback<QRScanCall.QRScanCallResponse>) callback::callback);

                Bundle extras = new Bundle();
                // Only camera type ordinal 2 selects the front camera; other values leave the
                // extra unset.
                if (cameraType.ordinal() == 2) {
                    // Hard coded
                    extras.putBoolean("INTENT_EXTRA_FRONT_CAMERA", true);
                }
                if (geolocation) {
                    extras.putBoolean("INTENT_EXTRA_GEOLOCATION", true);
                }

                // The extras are registered before the scanner is opened with the code-type filter
                // and limit.
                if (webView.getActivity() instanceof SlitteActivity) {
                    ((SlitteActivity) webView.getActivity()).registerSlidingQRScanner(extras);
                    ((SlitteActivity) webView.getActivity()).openSlidingQRScanner(reduceToCodeType, limit);
                }

            } else {

                if (webView.getActivity() instanceof SlitteActivity) {
                    if (SlitteApp.Companion.isEnableSlidingQrScanner()) {

                        ((SlitteActivity) webView.getActivity()).showSlidingQRScanner();
                    }
                }

                // workaround
                Handler handler = new Handler(Looper.getMainLooper());
                // Without the sliding scanner the bottom-sheet scanner opens 200 ms later on the
                // main looper (over any host activity) and answers the page with the first code.
                handler.postDelayed(() -> new QRScannerDialog(webView.getActivity(), message, null, buttonColor(color),
                        webView.getActivity() instanceof SlitteActivity, cameraType, 0,
                        code -> callback.callback(new QRScanCall.QRScanCallResponse(code, null))), 200);
            }
        }
    }

    /** The page's button colour ("#rrggbb" or "rrggbb"), else the toolbar colour. */
    private static int buttonColor(String color) {
        // For example "ff8800" and "#ff8800" parse alike; a null or malformed value throws inside
        // the try and falls back to the toolbar colour.
        try {
            return Color.parseColor(color.startsWith("#") ? color : "#" + color);
        } catch (RuntimeException e) {
            return ColorManager.getINSTANCE().getToolbar();
        }
    }

    @Override
    public void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType,
                                  Callback<QRScanCall.QRScanCallResponse> callback,
                                  boolean useTeamR, boolean geolocation) {
    }

    @Override
    public void hiddenQRScan(boolean single, final QRScanCall.CameraType cameraType, Callback<String> callback) {
    }

    @Override
    public void showOPMQRCode() {
        // Does nothing for logged-out users or when no activity is attached.
        if (!LoginManager.Companion.getInstance().isLoggedIn()) {
            return;
        }
        if (webView.getActivity() == null) {
            return;
        }

        Intent barcodeIntent;
        barcodeIntent = new Intent(webView.getActivity(), PayByAppCardActivity.class);
        barcodeIntent.setAction("INTENT_PBA_CREATE");
        webView.getActivity().startActivity(barcodeIntent);
    }

    @Override
    public void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback) {

    }

    @Override
    public void openSlidingQRScanner(boolean hide) {
        // Hosts other than SlitteActivity ignore the call; hide set to true closes the scanner and
        // false opens it.
        if(!(webView.getActivity() instanceof SlitteActivity)){
            return;
        }
        if(hide){
            ((SlitteActivity) webView.getActivity()).closeSlidingQRScanner();
        }
        else{
            ((SlitteActivity) webView.getActivity()).openSlidingQRScanner();
        }
    }

    @Override
    public void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String image) {

    }

    @Override
    public void transparencyBarcodeScan(QRScanCall.CameraType cameraType,
                                        Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback,
                                        boolean stopCameraPreview, boolean invertColors,
                                        QRScanCall.CodeType filter,
                                        int[] cameraIds) {
        // Without a callback no scan result could be returned, so no preview is started.
        if (callback == null) {
            return;
        }

        if (webView.getActivity() instanceof SlitteActivity) {
            SlitteActivity activity = (SlitteActivity) webView.getActivity();

            // Camera preview changes are run on the activity's UI thread.
            activity.runOnUiThread(() -> {

                // Stopping both halts and stashes the preview; otherwise any running preview is
                // stopped first and a new one is started with the filter, camera ids, colour
                // inversion and a front-camera flag.
                if (stopCameraPreview) {
                    transparencyBarcodeScannerDialog.stopCameraPreview();
                    transparencyBarcodeScannerDialog.stashCameraPreview(false);

                } else {
                    try {
                        transparencyBarcodeScannerDialog.stopCameraPreview();
                        transparencyBarcodeScannerDialog.startCameraPreview(activity,
                                callback, filter, cameraIds, invertColors, cameraType == QRScanCall.CameraType.FRONT, false);

                    } catch (Exception e) {
                        // Start failures are caught and printed here, not passed back to the
                        // caller.
                        e.printStackTrace();
                    }
                }
            });
        }
    }
}
