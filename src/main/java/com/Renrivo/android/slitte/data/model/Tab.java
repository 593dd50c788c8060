package com.Renrivo.android.slitte.data.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.Renrivo.android.chayns.api.models.LayoutOptions;
import com.Renrivo.android.chayns.api.models.Tapp;
import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

/**
 * One tapp of the site: what the server sends for it (id, names, icon, URL, type) and the app's load state.
 * Parcelled as its JSON plus the load state.
 */
public class Tab implements Parcelable {
    private static final Gson GSON = new Gson();

    @SerializedName("tappID")
    private int tappID;
    private String name;
    private String text;
    private boolean showText = true;
    private String icon;
    private int iconStyle;
    private String url;
    private int type;
    private boolean isChaynsIdTapp;
    private String hintText;
    private String introText;
    private String headline;
    private Tab subTapp;
    private LayoutOptions layoutOptions = new LayoutOptions();
    private boolean hideTitleImage;

    private transient boolean urlLoaded;
    private transient boolean loadOnFirstShow;
    private transient boolean injectHeader;
    private transient boolean hideBackgroundIcon;

    public Tab() {
    }

    /** A tapp the page hands over (bottom tapps, selectTapp). */
    public Tab(Tapp tapp) {
        tappID = tapp.getTappID();
        name = tapp.getShowName();
        text = tapp.getShowName();
        url = tapp.getUrl();
        icon = tapp.getIcon();
        iconStyle = tapp.getIconStyle() == null ? 0 : tapp.getIconStyle();
        type = tapp.getType();
        if (tapp.getLayoutOptions() != null) layoutOptions = tapp.getLayoutOptions();
    }

    public int getTappID() { return tappID; }
    public void setTappID(int tappID) { this.tappID = tappID; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getText() { return text == null ? "" : text; }
    public void setText(String text) { this.text = text; }
    public boolean isShowText() { return showText; }
    public void setShowText(boolean showText) { this.showText = showText; }
    public String getIcon() { return icon; }
    public void setIcon(String icon) { this.icon = icon; }
    public int getIconStyle() { return iconStyle; }
    public void setIconStyle(int iconStyle) { this.iconStyle = iconStyle; }
    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public LayoutOptions getLayoutOptions() { return layoutOptions == null ? new LayoutOptions() : layoutOptions; }
    /** The page hides (true) or shows the title image of its tapp. */
    public boolean getHideTitleImage() { return hideTitleImage; }
    public void setHideTitleImage(boolean hideTitleImage) { this.hideTitleImage = hideTitleImage; }
    public boolean isChaynsIdTapp() { return isChaynsIdTapp; }
    public String getHintText() { return hintText; }
    public String getIntroText() { return introText; }
    public String getHeadline() { return headline; }
    public Tab getSubTapp() { return subTapp; }

    public boolean isUrlLoaded() { return urlLoaded; }
    public void setUrlLoaded(boolean urlLoaded) { this.urlLoaded = urlLoaded; }
    /** Java callers ask loadOnFirstShow(), Kotlin callers use the property loadOnFirstShow. */
    public boolean loadOnFirstShow() { return loadOnFirstShow; }
    public boolean getLoadOnFirstShow() { return loadOnFirstShow; }
    public void setLoadOnFirstShow(boolean loadOnFirstShow) { this.loadOnFirstShow = loadOnFirstShow; }
    /** Java callers ask isInjectHeader(), Kotlin callers use the property injectHeader. */
    public boolean isInjectHeader() { return injectHeader; }
    public boolean getInjectHeader() { return injectHeader; }
    public void setInjectHeader(boolean injectHeader) { this.injectHeader = injectHeader; }
    public boolean getHideBackgroundIcon() { return hideBackgroundIcon; }
    public void setHideBackgroundIcon(boolean hideBackgroundIcon) { this.hideBackgroundIcon = hideBackgroundIcon; }

    /** True when the server's data of the tapp differs from the other copy (or there is none). */
    public boolean hasChanged(Tab other) {
        return other == null || !GSON.toJson(this).equals(GSON.toJson(other));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeString(GSON.toJson(this));
        dest.writeBooleanArray(new boolean[]{urlLoaded, loadOnFirstShow, injectHeader, hideBackgroundIcon});
    }

    public static final Creator<Tab> CREATOR = new Creator<Tab>() {
        @Override
        public Tab createFromParcel(Parcel in) {
            Class<? extends Tab> type = SubTapp.class.getName().equals(in.readString()) ? SubTapp.class : Tab.class;
            Tab tab = GSON.fromJson(in.readString(), type);
            boolean[] state = new boolean[4];
            in.readBooleanArray(state);
            tab.urlLoaded = state[0];
            tab.loadOnFirstShow = state[1];
            tab.injectHeader = state[2];
            tab.hideBackgroundIcon = state[3];
            return tab;
        }

        @Override
        public Tab[] newArray(int size) {
            return new Tab[size];
        }
    };
}
