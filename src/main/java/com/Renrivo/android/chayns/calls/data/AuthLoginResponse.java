package com.Renrivo.android.chayns.calls.data;

import com.Renrivo.android.chayns.calls.action.general.AuthProvidersLoginCall;

/** The outcome of a provider login: the provider's token or authorization code, its state and error. */
public class AuthLoginResponse {
    private final AuthProvidersLoginCall.AuthProvider provider;
    private final String token;
    private String authorizationCode;
    private String redirectURI;
    private int loginState;
    private String error;

    public AuthLoginResponse(AuthProvidersLoginCall.AuthProvider provider, String token) {
        this.provider = provider;
        this.token = token;
    }

    public AuthProvidersLoginCall.AuthProvider getProvider() { return provider; }
    public String getToken() { return token; }
    public String getAuthorizationCode() { return authorizationCode; }
    public void setAuthorizationCode(String authorizationCode) { this.authorizationCode = authorizationCode; }
    public String getRedirectURI() { return redirectURI; }
    public void setRedirectURI(String redirectURI) { this.redirectURI = redirectURI; }
    public int getLoginState() { return loginState; }
    public void setLoginState(int loginState) { this.loginState = loginState; }
    public void setError(String error) { this.error = error; }
}
