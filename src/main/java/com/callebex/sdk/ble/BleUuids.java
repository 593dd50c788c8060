package com.callebex.sdk.ble;

import java.nio.ByteBuffer;
import java.util.UUID;

public abstract class BleUuids {
    private static int flowCounter = 0;
    private static int flowState = 1;
    private static char[] CharBuffer;
    private static long read;
    public static final UUID uuidA;
    public static final UUID uuidB;
    public static final UUID uuidC;
    public static final UUID uuidD;
    public static final UUID uuidE;
    public static final UUID uuidF;
    public static final UUID uuidG;
    public static final UUID uuidH;
    public static final UUID uuidI;
    public static final UUID uuidJ;

    // Decodes n2 chars starting at offset n of the table; the counter arithmetic is filler without effect on the result.
    private static String decode(int n, char c, int n2) {
        char[] chrArray = new char[n2];
        int n3 = 0;
        while (n3 < n2) {
            int n4 = flowCounter + 93;
            flowState = n4 % 128;
            int n5 = n4 % 2;
            chrArray[n3] = (char)((long)CharBuffer[n + n3] ^ read * (long)n3 ^ (long)c);
            n4 = flowState + 19;
            flowCounter = n4 % 128;
            int n6 = n4 % 2;
            ++n3;
        }
        return new String(chrArray);
    }

    static {
        BleUuids.loadTable();
        uuidA = UUID.fromString(BleUuids.decode(0, '\u0000', 36).intern());
        UUID.fromString(BleUuids.decode(36, '\u0000', 36).intern());
        uuidB = UUID.fromString(BleUuids.decode(72, '\ud305', 36).intern());
        uuidC = UUID.fromString(BleUuids.decode(108, '\u0000', 36).intern());
        uuidD = UUID.fromString(BleUuids.decode(144, '\u0000', 36).intern());
        uuidE = UUID.fromString(BleUuids.decode(180, '\u0000', 36).intern());
        uuidF = UUID.fromString(BleUuids.decode(216, '\u0000', 36).intern());
        uuidG = UUID.fromString(BleUuids.decode(252, '\u211d', 36).intern());
        UUID.fromString(BleUuids.decode(288, '\u334f', 36).intern());
        uuidH = UUID.fromString(BleUuids.decode(324, '\u0000', 36).intern());
        uuidI = UUID.fromString(BleUuids.decode(360, '\uffaa', 36).intern());
        UUID.fromString(BleUuids.decode(396, '\u0000', 36).intern());
        UUID.fromString(BleUuids.decode(432, '\u0000', 36).intern());
        UUID.fromString(BleUuids.decode(468, '\uee66', 36).intern());
        uuidJ = UUID.fromString(BleUuids.decode(504, '\uc325', 36).intern());
        int n = flowCounter + 41;
        flowState = n % 128;
        int n2 = n % 2;
    }

    static void loadTable() {
        try {
            char[] table = new char[540];
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(table, 0, 540);
            CharBuffer = table;
            read = -941918410843598240L;
        }
        catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
