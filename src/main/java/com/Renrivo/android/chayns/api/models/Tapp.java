package com.Renrivo.android.chayns.api.models;

/** A tapp of a site as the page hands it over (bottom tapps, selectTapp). */
public class Tapp {

    public enum TAPP_TYPE {
        DEFAULT, URL
    }

    private int tappID;
    private String showName;
    private String url;
    private String icon;
    private Integer iconStyle;
    private int type;
    private LayoutOptions layoutOptions;

    public int getTappID() { return tappID; }
    public String getShowName() { return showName; }
    public String getUrl() { return url; }
    public String getIcon() { return icon; }
    public Integer getIconStyle() { return iconStyle; }
    public int getType() { return type; }
    public LayoutOptions getLayoutOptions() { return layoutOptions; }
}
