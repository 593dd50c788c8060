package com.Renrivo.android.slitte.events;

/** The Google API client could not connect. */
public class OnGoogleApiClientConnectionFailed {
    public final int errorCode;

    public OnGoogleApiClientConnectionFailed(int errorCode) {
        this.errorCode = errorCode;
    }
}
