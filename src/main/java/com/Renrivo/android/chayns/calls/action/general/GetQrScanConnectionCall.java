package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "checkConnectedQrCodeScanner": QRCodeFactory.checkConnectedQrCodeScanner. */
public class GetQrScanConnectionCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        qrCodeFactory(requestHandler).checkConnectedQrCodeScanner(answer());
    }

    public static class ExternalQRScannerConnectedResponse {
        private final boolean connected;

        public ExternalQRScannerConnectedResponse(boolean connected) {
            this.connected = connected;
        }
    }
}
