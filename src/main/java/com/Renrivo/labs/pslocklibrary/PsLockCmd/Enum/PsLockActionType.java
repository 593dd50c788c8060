package com.renrivo.labs.pslocklibrary.PsLockCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockCmdConfig;
import com.renrivo.labs.pslocklibrary.PsLockCmd.PsLockNotifiedData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The lock's actions: 0 request status, 300 unlock (value 0) / lock (1) with the password, 301 admin mode with the
 * admin key, and in admin mode 302 name, 303 unlock time, 304 password, 305 admin key.
 */
public class PsLockActionType {
    private final Integer numVal;

    public PsLockActionType(Integer numVal) {
        this.numVal = numVal;
    }

    public Integer getNumVal() {
        return numVal;
    }

    private PsLockCmdConfig cmdConfig() {
        if (numVal == null) return null;
        switch (numVal) {
            case 0: return PsLockCmdConfig.STATE;
            case 300: return PsLockCmdConfig.LOCK;
            case 301: return PsLockCmdConfig.ADMIN_MODE;
            case 302: return PsLockCmdConfig.NAME;
            case 303: return PsLockCmdConfig.UNLOCK_TIME;
            case 304: return PsLockCmdConfig.PASSWORD;
            case 305: return PsLockCmdConfig.ADMIN_KEY;
            default: return null;
        }
    }

    public boolean isSupported() {
        return cmdConfig() != null;
    }

    public boolean isAdminModeRequired() {
        return numVal != null && numVal >= 302 && numVal <= 305;
    }

    public boolean isReadAction(DeviceAction action) {
        return numVal != null && numVal == 0;
    }

    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int variant) {
        PsLockCmdConfig config = cmdConfig();
        return config == null ? new ArrayList<Integer>() : new ArrayList<>(Collections.singletonList(config.getCmdId()));
    }

    public boolean notifiedDataFitsToOriginalCmd(DeviceAction action, int cmdId) {
        return getNecessaryBleCommandIds(action, 0).contains(cmdId);
    }

    /** 0: the lock did it, 1: no reply frame (ignored), 2: the lock refused. */
    public int isExpectedResponseReceived(DeviceAction action, PsLockNotifiedData.StateNotifyData stateNotifyData) {
        if (stateNotifyData == null) return 1;
        return stateNotifyData.result == PsLockNotifiedData.RESULT_OK ? 0 : 2;
    }

    /** Writes get a reply; the status request's reply is taken as data only. */
    public boolean responseExpected(DeviceAction action, int bleCommandId) {
        return !isReadAction(action);
    }
}
