package com.Renrivo.android.slitte.data.model;

import android.os.Bundle;

/** A site view (its bundle, with the site id) and the URL visited in it; null bundle: no site view. */
public class ExternalUrlBundle {
    private static final String SITE_ID = "INTENT_SITEID";
    private Bundle bundle;
    private String url;

    public Bundle getBundle() {
        return bundle;
    }

    public void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void overrideWith(ExternalUrlBundle other) {
        bundle = other.bundle == null ? null : new Bundle(other.bundle);
        url = other.url;
    }

    public void reset() {
        bundle = null;
        url = null;
    }

    public boolean siteIdChanged(ExternalUrlBundle other) {
        return !equal(siteId(), other.siteId());
    }

    public boolean urlChanged(ExternalUrlBundle other) {
        return !equal(url, other.url);
    }

    private String siteId() {
        return bundle == null ? null : bundle.getString(SITE_ID);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }
}
