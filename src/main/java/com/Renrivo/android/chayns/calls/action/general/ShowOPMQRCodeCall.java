package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showOPMQRCode": QRCodeFactory.showOPMQRCode. */
public class ShowOPMQRCodeCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler).showOPMQRCode();
    }
}
