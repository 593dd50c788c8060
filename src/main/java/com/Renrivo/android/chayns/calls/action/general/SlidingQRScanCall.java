package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "slidingScanQRCode": QRCodeFactory.slidingScanQRCode. */
public class SlidingQRScanCall extends BaseChaynsCall {
    private CameraType cameraType = CameraType.AUTO;
    private boolean useTeamR;
    private boolean geolocation;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler).slidingScanQRCode(cameraType, answer(), useTeamR, geolocation);
    }

    public enum CameraType {
        AUTO, BACK, FRONT
    }
}
