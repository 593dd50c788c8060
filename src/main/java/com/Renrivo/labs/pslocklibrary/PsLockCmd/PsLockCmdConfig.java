package com.renrivo.labs.pslocklibrary.PsLockCmd;

import android.os.ParcelUuid;

import com.renrivo.labs.pslocklibrary.PsLockUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** The lock's BLE commands; each has its own characteristic, written with the request and notifying the reply. */
public enum PsLockCmdConfig {
    STATE(1),
    LOCK(2),
    ADMIN_MODE(3),
    NAME(4),
    UNLOCK_TIME(5),
    PASSWORD(6),
    ADMIN_KEY(7);

    private final int cmdId;
    private final UUID characteristicUuid;

    PsLockCmdConfig(int cmdId) {
        this.cmdId = cmdId;
        this.characteristicUuid = PsLockUtil.characteristicUuid(cmdId);
    }

    public int getCmdId() {
        return cmdId;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }

    public static PsLockCmdConfig byCmdId(int cmdId) {
        for (PsLockCmdConfig config : values()) if (config.cmdId == cmdId) return config;
        return null;
    }

    public static PsLockCmdConfig byCharacteristicUuid(ParcelUuid uuid) {
        for (PsLockCmdConfig config : values()) if (config.characteristicUuid.equals(uuid.getUuid())) return config;
        return null;
    }

    public static List<UUID> getInterestedNotifyCharacteristicUuids() {
        List<UUID> uuids = new ArrayList<>();
        for (PsLockCmdConfig config : values()) uuids.add(config.characteristicUuid);
        return uuids;
    }
}
