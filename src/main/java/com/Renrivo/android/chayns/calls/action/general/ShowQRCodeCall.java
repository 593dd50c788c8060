package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showQRCode": QRCodeFactory.showQRCode. */
public class ShowQRCodeCall extends BaseChaynsCall {
    private String data;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String dataValue = required(data, "data");
        qrCodeFactory(requestHandler).showQRCode(dataValue);
    }
}
