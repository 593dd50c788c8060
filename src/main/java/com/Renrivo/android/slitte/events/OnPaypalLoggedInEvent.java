package com.Renrivo.android.slitte.events;

/** A PayPal login finished: its authorization code, or canceled. */
public class OnPaypalLoggedInEvent {
    public final String accessCode;
    public final boolean canceled;

    public OnPaypalLoggedInEvent(String accessCode, boolean canceled) {
        this.accessCode = accessCode;
        this.canceled = canceled;
    }
}
