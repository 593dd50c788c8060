package com.Renrivo.android.slitte.events;

/** A Twitter login finished: its OAuth token and verifier, or canceled. */
public class OnTwitterLoggedInEvent {
    public final String oauthToken;
    public final String oauthVerifier;
    public final boolean canceled;

    public OnTwitterLoggedInEvent(String oauthToken, String oauthVerifier, boolean canceled) {
        this.oauthToken = oauthToken;
        this.oauthVerifier = oauthVerifier;
        this.canceled = canceled;
    }
}
