package com.Renrivo.android.chayns.calls.action.general;

/** The providers a login can come from and the states a provider login ends in. */
public class AuthProvidersLoginCall {
    public enum AuthProvider { Google, Instagram, PayPal, Apple, Twitter }

    public enum LoginStates {
        Successful(0), Canceled(1), Error(2);

        private final int value;

        LoginStates(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
