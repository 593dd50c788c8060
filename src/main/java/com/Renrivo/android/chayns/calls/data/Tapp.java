package com.Renrivo.android.chayns.calls.data;

/** A sub-tapp the page creates or updates (createOrUpdateSubTapp): a URL shown as its own tapp. */
public class Tapp {
    private int tappID;
    private String name;
    private String url;
    private String icon;

    public int getTappID() { return tappID; }
    public String getName() { return name; }
    public String getUrl() { return url; }
    public String getIcon() { return icon; }
}
