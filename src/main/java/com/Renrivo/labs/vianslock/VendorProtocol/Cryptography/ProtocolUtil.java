package com.renrivo.labs.vianslock.VendorProtocol.Cryptography;

import java.util.ArrayList;
import java.util.List;

/** String helpers of the lock protocol, shaped like their Objective-C counterparts. */
public class ProtocolUtil {
    /** Splits on every occurrence of the literal separator and keeps empty parts, leading and trailing ones too. */
    public static String[] splitLikeObjectiveC(String text, String separator) {
        List<String> parts = new ArrayList<>();
        int start = 0;
        int index;
        while ((index = text.indexOf(separator, start)) >= 0) {
            parts.add(text.substring(start, index));
            start = index + separator.length();
        }
        parts.add(text.substring(start));
        return parts.toArray(new String[0]);
    }

    /** The length characters from start. */
    public static String substringWithRange(String text, int start, int length) {
        return text.substring(start, start + length);
    }

    /** The hex text as a number. */
    public static Integer toHex(String hex) {
        return Integer.parseInt(hex, 16);
    }
}
