package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

/** One picture of the image viewer: a URL or a cached copy of a data URL, with its title and text. */
public class SliderImage implements Parcelable {
    private final String url;
    private final String description;
    private final String title;
    private final String cachedUri;
    private final boolean preventCache;

    public SliderImage(String url, String description, String title, String cachedUri) {
        this(url, description, title, cachedUri, false);
    }

    public SliderImage(String url, String description, String title, String cachedUri, boolean preventCache) {
        this.url = url;
        this.description = description;
        this.title = title;
        this.cachedUri = cachedUri;
        this.preventCache = preventCache;
    }

    /** Where the picture is loaded from: the cached copy when there is one, else the URL. */
    public String getSource() { return cachedUri != null ? cachedUri : url; }
    public String getDescription() { return description; }
    public String getTitle() { return title; }
    public boolean isPreventCache() { return preventCache; }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(description);
        dest.writeString(title);
        dest.writeString(cachedUri);
        dest.writeInt(preventCache ? 1 : 0);
    }

    public static final Creator<SliderImage> CREATOR = new Creator<SliderImage>() {
        @Override
        public SliderImage createFromParcel(Parcel in) {
            return new SliderImage(in.readString(), in.readString(), in.readString(), in.readString(), in.readInt() == 1);
        }

        @Override
        public SliderImage[] newArray(int size) {
            return new SliderImage[size];
        }
    };
}
