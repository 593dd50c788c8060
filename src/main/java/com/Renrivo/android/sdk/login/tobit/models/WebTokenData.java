package com.Renrivo.android.sdk.login.tobit.models;

/** What a web token (a JWT) says about itself: whose it is and when it expires. */
public class WebTokenData {
    private final String token;
    private final String personId;
    private final long expiresMillis;

    public WebTokenData(String token, String personId, long expiresMillis) {
        this.token = token;
        this.personId = personId;
        this.expiresMillis = expiresMillis;
    }

    public String getToken() { return token; }
    public String getPersonId() { return personId; }
    public long getExpiresMillis() { return expiresMillis; }
}
