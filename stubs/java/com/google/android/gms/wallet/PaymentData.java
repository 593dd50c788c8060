/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;

import com.google.android.gms.identity.intents.model.UserAddress;

public class PaymentData {
    public UserAddress getShippingAddress() { return null; }

    public PaymentMethodToken getPaymentMethodToken() { return null; }

    public String getEmail() { return null; }
}
