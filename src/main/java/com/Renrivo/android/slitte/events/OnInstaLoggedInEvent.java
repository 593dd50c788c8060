package com.Renrivo.android.slitte.events;

/** A Instagram login finished: its authorization code, or canceled. */
public class OnInstaLoggedInEvent {
    public final String accessCode;
    public final boolean canceled;

    public OnInstaLoggedInEvent(String accessCode, boolean canceled) {
        this.accessCode = accessCode;
        this.canceled = canceled;
    }
}
