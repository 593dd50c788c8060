package com.Renrivo.android.sdk.login.utils;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

/** Parsing helpers of the login code. */
public final class Parser {
    private Parser() {
    }

    /** An HTTP date header (RFC 1123) in milliseconds; throws on another format. */
    public static long parseHeaderTime(String header) throws java.text.ParseException {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format.parse(header).getTime();
    }
}
