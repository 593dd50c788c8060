package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "hiddenQRScan": QRCodeFactory.hiddenQRScan. */
public class HiddenQRScanCall extends BaseChaynsCall {
    private boolean single;
    private QRScanCall.CameraType cameraType = QRScanCall.CameraType.AUTO;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler).hiddenQRScan(single, cameraType, answer());
    }
}
