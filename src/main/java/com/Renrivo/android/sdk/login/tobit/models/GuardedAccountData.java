package com.Renrivo.android.sdk.login.tobit.models;

/** The login server's answer for a guarded account: its web token. */
public class GuardedAccountData {
    private String token;

    public String getToken() { return token; }
}
