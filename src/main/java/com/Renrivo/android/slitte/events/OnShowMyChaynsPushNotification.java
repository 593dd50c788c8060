package com.Renrivo.android.slitte.events;

/** A page asks to offer the site's push notifications, which the user has switched off. */
public class OnShowMyChaynsPushNotification {
    public final String siteId;

    public OnShowMyChaynsPushNotification(String siteId) {
        this.siteId = siteId;
    }
}
