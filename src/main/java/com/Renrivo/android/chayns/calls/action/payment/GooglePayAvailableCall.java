package com.Renrivo.android.chayns.calls.action.payment;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "isGooglePayAvailable": PaymentFactory.isGooglePayAvailable. */
public class GooglePayAvailableCall extends BaseChaynsCall {
    private int environment = 3;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        paymentFactory(requestHandler).isGooglePayAvailable(environment, answer());
    }

    public static class GooglePayAvailableResponse {
        private final boolean available;

        public GooglePayAvailableResponse(boolean available) {
            this.available = available;
        }
    }
}
