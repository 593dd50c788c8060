package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Web call "authProvidersLogin" of the login dialog: UIFactory.authProvidersLogin starts the provider's sign-in.
 * Also the providers a login can come from and the states a provider login ends in.
 */
public class AuthProvidersLoginCall extends BaseChaynsCall {
    private AuthProvider provider;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).authProvidersLogin(required(provider, "provider"));
    }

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
