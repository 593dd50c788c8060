package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "openSlidingQRScanner": QRCodeFactory.openSlidingQRScanner. */
public class OpenSlidingQRScannerCall extends BaseChaynsCall {
    private boolean hide;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler).openSlidingQRScanner(hide);
    }
}
