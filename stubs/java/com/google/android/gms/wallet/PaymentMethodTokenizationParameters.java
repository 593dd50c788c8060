/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;



public class PaymentMethodTokenizationParameters {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setPaymentMethodTokenizationType(int type) { return this; }
        public Builder addParameter(String name, String value) { return this; }
        public PaymentMethodTokenizationParameters build() { return new PaymentMethodTokenizationParameters(); }
    }
}
