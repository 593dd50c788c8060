package com.Renrivo.android.slitte.web;

import android.content.Context;
import android.util.AttributeSet;

import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.RequestGeoLocationCall;
import com.Renrivo.android.slitte.data.model.BeaconAction.CCAction;

/**
 * The main screen's web view for the codes API: scan results come back to it. A page that asked for a scan
 * (QR_CODE_ADVANCED parked) gets the result once; otherwise a scanned code, and a code action's result, go to the
 * codes API of this view (ChaynsCodesHelper).
 */
public class ChaynsCodesWebView extends ChaynsWebView {

    public ChaynsCodesWebView(Context context) {
        super(context);
    }

    public ChaynsCodesWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** A scan result (null when the scan was cancelled) with the place it was scanned at, if asked for. */
    @SuppressWarnings("unchecked")
    public void fireQRCodeResult(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation) {
        if (hasCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED)) {
            QRScanCall.QRScanCallResponse response = new QRScanCall.QRScanCallResponse(qrCode, geoLocation);
            fireCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED, response);
            removeCallback(ChaynsWebViewCallback.QR_CODE_ADVANCED);
        } else if (qrCode != null) {
            ChaynsCodesHelper.forwardChaynsCode(getContext(), this, new QRScanCall.QRScanCallResponse(qrCode, geoLocation));
        }
    }

    /** A code action's result, handed to the codes API in its wrapper ({"result": ...}). */
    public void fireQRCodeResult(CCAction.CCActionResultWrapper result) {
        ChaynsCodesHelper.forwardChaynsCode(getContext(), this, result);
    }
}
