package com.Renrivo.android.slitte.util;

/**
 * The setting that points the app's fixed server hosts at another machine. Unset (the default) every URL stays
 * as the code names it; with the system property {@code slitte.server} set to a base such as
 * {@code http://127.0.0.1:8089}, {@code https://host.example/path} becomes {@code <base>/host.example/path}.
 */
public final class ServerSetting {
    public static final String PROPERTY = "slitte.server";

    private ServerSetting() {
    }

    public static String url(String url) {
        String base = System.getProperty(PROPERTY);
        if (base == null || base.isEmpty() || url == null) return url;
        int scheme = url.indexOf("://");
        if (scheme < 0 || url.startsWith(base)) return url;
        return base + "/" + url.substring(scheme + 3);
    }
}
