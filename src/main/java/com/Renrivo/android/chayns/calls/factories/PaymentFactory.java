package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.payment.GooglePayAvailableCall;
import com.Renrivo.android.chayns.calls.action.payment.GooglePayPaymentCall;
import com.Renrivo.android.chayns.calls.data.Callback;

/** The payment web calls (Google Pay). */
public interface PaymentFactory {
    void isGooglePayAvailable(int environment, Callback<GooglePayAvailableCall.GooglePayAvailableResponse> callback);

    void requestGooglePayPayment(int environment, GooglePayPaymentCall.GooglePayPaymentRequest paymentRequest,
                                 Callback<GooglePayPaymentCall.GooglePayPaymentResponse> callback);
}
