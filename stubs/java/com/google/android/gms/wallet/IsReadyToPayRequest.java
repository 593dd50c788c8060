/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;



public class IsReadyToPayRequest {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder addAllowedPaymentMethod(int method) { return this; }
        public IsReadyToPayRequest build() { return new IsReadyToPayRequest(); }
    }
}
