package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "detectQRCode": QRCodeFactory.detectQRCode. */
public class DetectQRCodeCall extends BaseChaynsCall {
    private String image;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String imageValue = required(image, "image");
        qrCodeFactory(requestHandler).detectQRCode(answer(), imageValue);
    }
}
