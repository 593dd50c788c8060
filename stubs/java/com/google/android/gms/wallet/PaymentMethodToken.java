/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;

public class PaymentMethodToken {
    public String getToken() { return null; }
}
