package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "scanQRCode": QRCodeFactory.scanQRCode. */
public class QRScanCall extends BaseChaynsCall {
    private CameraType cameraType = CameraType.AUTO;
    private int textPosition;
    private boolean hidden;
    private boolean openSettings;
    private boolean blendTask;
    private String message;
    private String color;
    private boolean closeOnSuccess;
    private boolean geolocation;
    private boolean returnSameResultWithoutTimeout;
    private String mode;
    private CodeType reduceToCodeType;
    private int[] limit;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler)
            .scanQRCode(cameraType, answer(), textPosition, hidden, openSettings, blendTask, message, color,
                closeOnSuccess, geolocation, returnSameResultWithoutTimeout, mode, reduceToCodeType, limit);
    }

    /** The third constant is the front camera (the scanners test ordinal 2). */
    public enum CameraType {
        AUTO, BACK, FRONT
    }

    public enum CodeType {
        QR, BARCODE
    }

    public static class QRScanCallResponse {
        private final String qrCode;
        private final RequestGeoLocationCall.GeoLocation geoLocation;

        public QRScanCallResponse(String qrCode, RequestGeoLocationCall.GeoLocation geoLocation) {
            this.qrCode = qrCode;
            this.geoLocation = geoLocation;
        }

        public String getQrCode() {
            return qrCode;
        }

        public RequestGeoLocationCall.GeoLocation getGeoLocation() {
            return geoLocation;
        }
    }
}
