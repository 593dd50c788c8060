package com.Renrivo.android.chayns.api.models;

/** A user's image. */
public class Image {
    private String url;

    public String getUrl() { return url; }
}
