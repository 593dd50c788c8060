package com.renrivo.labs.deviceControlLibrary.Util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;

/** Helpers the device library and its modules share. */
public class BaseUtil {
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    public static Gson gson = new GsonBuilder().setPrettyPrinting().create();

    /** Builds the shared Gson again (after a module registered what it needs). */
    public static void rebuildPrettyGson() {
        gson = new GsonBuilder().setPrettyPrinting().create();
    }

    public static String createTag(Class<?> clazz) {
        return clazz.getSimpleName();
    }

    public static String byteArrayToHex(byte[] data) {
        if (data == null) return "";
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        return sb.toString();
    }

    /** "0A1b.." → bytes; an odd length gets a leading 0. */
    public static byte[] hexStringToByteArray(String hex) {
        if (hex.length() % 2 != 0) hex = "0" + hex;
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) {
            int hi = Character.digit(hex.charAt(2 * i), 16);
            int lo = Character.digit(hex.charAt(2 * i + 1), 16);
            if (hi < 0 || lo < 0) throw new IllegalArgumentException("not a hex string: " + hex);
            out[i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    public static String toString(byte[] data, int offset, int length) {
        return new String(data, offset, length, StandardCharsets.UTF_8);
    }

    public static boolean lastCharIsNullChar(byte[] data) {
        return data != null && data.length > 0 && data[data.length - 1] == 0;
    }

    /** The text up to the first null char. */
    public static String getPrettyString(byte[] data) {
        int end = 0;
        while (end < data.length && data[end] != 0) end++;
        return toString(data, 0, end);
    }
}
