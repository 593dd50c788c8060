package com.Renrivo.android.slitte.events;

/** A picture was taken or chosen for the page: its file path, null when cancelled or failed. */
public class OnChoosePictureEvent {
    public final String path;

    public OnChoosePictureEvent(String path) {
        this.path = path;
    }
}
