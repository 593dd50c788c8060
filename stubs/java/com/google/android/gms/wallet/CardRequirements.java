/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;

import java.util.Collection;

public class CardRequirements {
    public static Builder newBuilder() { return new Builder(); }

    public static class Builder {
        public Builder addAllowedCardNetworks(Collection<Integer> networks) { return this; }
        public CardRequirements build() { return new CardRequirements(); }
    }
}
