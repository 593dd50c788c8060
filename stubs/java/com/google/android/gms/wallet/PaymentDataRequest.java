/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;



public class PaymentDataRequest {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setTransactionInfo(TransactionInfo info) { return this; }
        public Builder addAllowedPaymentMethod(int method) { return this; }
        public Builder setEmailRequired(boolean required) { return this; }
        public Builder setUiRequired(boolean required) { return this; }
        public Builder setPhoneNumberRequired(boolean required) { return this; }
        public Builder setShippingAddressRequired(boolean required) { return this; }
        public Builder setCardRequirements(CardRequirements requirements) { return this; }
        public Builder setPaymentMethodTokenizationParameters(PaymentMethodTokenizationParameters parameters) { return this; }
        public PaymentDataRequest build() { return new PaymentDataRequest(); }
    }
}
