package com.Renrivo.android.slitte.data.model;

/** How a mychayns site's pushes look: its icon; the site and whether its pushes are on. */
public class MyChaynsPushData {
    private String iconUrl;
    private String siteId;
    private boolean enabled;

    public String getSiteId() {
        return siteId;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public String getIconUrl() {
        return iconUrl;
    }
}
