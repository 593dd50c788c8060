package com.Renrivo.android.slitte.amazon;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.TreeMap;

/** The checksum over an ADM message's data: MD5 of the entries in key order, Base64. */
final class AmazonMD5ChecksumCalculator {
    private AmazonMD5ChecksumCalculator() {
    }

    static String calculateChecksum(Map<String, String> data) {
        StringBuilder all = new StringBuilder();
        for (Map.Entry<String, String> entry : new TreeMap<>(data).entrySet()) {
            all.append(entry.getKey()).append(':').append(entry.getValue()).append(',');
        }
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(all.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
