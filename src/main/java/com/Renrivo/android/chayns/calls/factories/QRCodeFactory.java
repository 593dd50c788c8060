package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.GetQrScanConnectionCall;
import com.Renrivo.android.chayns.calls.action.general.QRScanCall;
import com.Renrivo.android.chayns.calls.action.general.SlidingQRScanCall;
import com.Renrivo.android.chayns.calls.action.general.TransparencyBarcodeScanCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** The QR-code web calls: show, generate and scan codes. */
public interface QRCodeFactory {
    void showQRCode(String data);

    void generateQRCode(String data, Callback<String> callback);

    void scanQRCode(QRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, int textPosition, boolean hidden,
                    boolean openSettings, boolean blendTask, String message, String color, boolean closeOnSuccess, boolean geolocation,
                    boolean returnSameResultWithoutTimeout, String mode, QRScanCall.CodeType reduceToCodeType, int[] limit);

    void slidingScanQRCode(SlidingQRScanCall.CameraType cameraType, Callback<QRScanCall.QRScanCallResponse> callback, boolean useTeamR,
                           boolean geolocation);

    void hiddenQRScan(boolean single, QRScanCall.CameraType cameraType, Callback<String> callback);

    void showOPMQRCode();

    void checkConnectedQrCodeScanner(Callback<GetQrScanConnectionCall.ExternalQRScannerConnectedResponse> callback);

    void openSlidingQRScanner(boolean hide);

    void detectQRCode(Callback<QRScanCall.QRScanCallResponse> callback, String image);

    void transparencyBarcodeScan(QRScanCall.CameraType cameraType, Callback<TransparencyBarcodeScanCall.TransparencyBarcodeScanResponse> callback,
                                 boolean stopCameraPreview, boolean invertColors, QRScanCall.CodeType filter, int[] cameraIds);
}
