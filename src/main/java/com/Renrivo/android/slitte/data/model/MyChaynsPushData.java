package com.Renrivo.android.slitte.data.model;

/** How a mychayns site's pushes look: its icon. */
public class MyChaynsPushData {
    private String iconUrl;

    public String getIconUrl() {
        return iconUrl;
    }
}
