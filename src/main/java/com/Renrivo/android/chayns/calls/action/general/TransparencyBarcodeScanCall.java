package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "transparencyBarcodeScan": QRCodeFactory.transparencyBarcodeScan. */
public class TransparencyBarcodeScanCall extends BaseChaynsCall {
    private QRScanCall.CameraType cameraType = QRScanCall.CameraType.AUTO;
    private boolean stopCameraPreview;
    private boolean invertColors;
    private QRScanCall.CodeType filter;
    private int[] cameraIds;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler)
            .transparencyBarcodeScan(cameraType, answer(), stopCameraPreview, invertColors, filter, cameraIds);
    }

    public static class TransparencyBarcodeScanResponse {
        private final String code;
        private final String format;

        public TransparencyBarcodeScanResponse(String code, String format) {
            this.code = code;
            this.format = format;
        }
    }
}
