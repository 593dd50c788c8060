package com.Renrivo.android.slitte.events;

/** The end of a file upload: the server's answer, null when the upload failed or was cancelled. */
public class OnFileUploadResultEvent {
    public final String response;

    public OnFileUploadResultEvent() {
        this(null);
    }

    public OnFileUploadResultEvent(String response) {
        this.response = response;
    }
}
