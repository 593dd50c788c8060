/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;

import android.content.Intent;

import com.google.android.gms.identity.intents.model.UserAddress;

public class PaymentData {
    /** The payment a payment sheet's result carries; the stand-in's sheet never pays. */
    public static PaymentData getFromIntent(Intent data) { return null; }

    public UserAddress getShippingAddress() { return null; }

    public PaymentMethodToken getPaymentMethodToken() { return null; }

    public String getEmail() { return null; }
}
