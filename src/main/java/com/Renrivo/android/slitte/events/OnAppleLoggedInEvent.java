package com.Renrivo.android.slitte.events;

/** A Apple login finished: its authorization code, or canceled. */
public class OnAppleLoggedInEvent {
    public final String accessCode;
    public final boolean canceled;

    public OnAppleLoggedInEvent(String accessCode, boolean canceled) {
        this.accessCode = accessCode;
        this.canceled = canceled;
    }
}
