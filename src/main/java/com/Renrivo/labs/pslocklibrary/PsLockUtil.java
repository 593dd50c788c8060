package com.renrivo.labs.pslocklibrary;

import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil;

import java.util.UUID;

/**
 * The lock's GATT layout: one service; per command one characteristic that is written and notifies the lock's
 * reply. Its advertisement carries manufacturer data (id MANUFACTURER_ID): [unlocked, battery %].
 */
public class PsLockUtil {
    public static final UUID serviceUuidDevice = characteristicUuid(0);
    public static final int MANUFACTURER_ID = 0xFFFF;

    /** Service (0) and command characteristics (cmdId) share one base. */
    public static UUID characteristicUuid(int cmdId) {
        return UUID.fromString(String.format("50534c4b-%04x-4000-8000-000000000000", cmdId));
    }

    public static void registerGsonTypeAdapters() {
        BaseUtil.rebuildPrettyGson();
    }
}
