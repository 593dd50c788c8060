/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;



public class TransactionInfo {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder setTotalPriceStatus(int status) { return this; }
        public Builder setTotalPrice(String price) { return this; }
        public Builder setCurrencyCode(String currency) { return this; }
        public TransactionInfo build() { return new TransactionInfo(); }
    }
}
