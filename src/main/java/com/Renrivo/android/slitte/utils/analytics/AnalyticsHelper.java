package com.Renrivo.android.slitte.utils.analytics;

import java.util.ArrayList;
import java.util.List;

/** Whether analytics is on and the site's tracking ids to report to. */
public final class AnalyticsHelper {
    private static boolean enabled;
    private static final List<String> trackingIds = new ArrayList<>();

    private AnalyticsHelper() {
    }

    public static void setEnableAnalytics(boolean enable) {
        enabled = enable;
    }

    public static synchronized void setTrackingIds(List<String> ids) {
        trackingIds.clear();
        if (ids != null) trackingIds.addAll(ids);
    }
}
