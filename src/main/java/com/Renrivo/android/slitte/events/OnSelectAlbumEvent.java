package com.Renrivo.android.slitte.events;

/** A page asks the gallery to show an album, by id or name. */
public class OnSelectAlbumEvent {
    public final String album;

    public OnSelectAlbumEvent(String album) {
        this.album = album;
    }
}
