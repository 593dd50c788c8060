package com.renrivo.labs.zimoscooterlibrary.ScooterCmd.Enum;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleWriteCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The scooter's actions (value -1 reads): 1 BLE name (read only), 100 lock (0) / unlock (1), 304 power off (0) / on
 * (1), 109 max speed and 110 acceleration (ride set), 115 driving and 116 parking report interval (communication
 * interval).
 */
public class ScooterActionType {
    private final Integer numVal;

    public ScooterActionType(Integer numVal) {
        this.numVal = numVal;
    }

    public Integer getNumVal() {
        return numVal;
    }

    /** The BLE command of this action, -1 if unsupported. */
    public int getBleCmd() {
        if (numVal == null) return -1;
        switch (numVal) {
            case 1: return ScooterBleWriteCommand.CMD_NAME;
            case 100: return ScooterBleWriteCommand.CMD_LOCK;
            case 304: return ScooterBleWriteCommand.CMD_POWER;
            case 109: case 110: return ScooterBleWriteCommand.CMD_RIDE_SET;
            case 115: case 116: return ScooterBleWriteCommand.CMD_COM_INTERVAL;
            default: return -1;
        }
    }

    public boolean isSupported() {
        return getBleCmd() >= 0;
    }

    public List<Integer> getNecessaryBleCommandIds(DeviceAction action, int variant) {
        return isSupported() ? new ArrayList<>(Collections.singletonList(getBleCmd())) : new ArrayList<Integer>();
    }

    /** A reply to command cmd answers this action. */
    public boolean fits(DeviceAction action, int cmd, int variant) {
        return isSupported() && cmd == getBleCmd();
    }

    public boolean isReadAction(DeviceAction action) {
        return action.getValue() == null || action.getValue() < 0;
    }

    public boolean isRideSetCommand() {
        return getBleCmd() == ScooterBleWriteCommand.CMD_RIDE_SET;
    }

    public boolean isCommunicationInterval() {
        return getBleCmd() == ScooterBleWriteCommand.CMD_COM_INTERVAL;
    }

    /** Text settings sent in chunks; this scooter has none. */
    public boolean isServerSettingCommand() {
        return false;
    }

    public boolean isWriteonlyCommand() {
        return false;
    }

    public boolean isReadonlyCommand() {
        return getBleCmd() == ScooterBleWriteCommand.CMD_NAME;
    }

    /** The scooter answers every command. */
    public boolean responseExpected(DeviceAction action, int bleCommandId) {
        return true;
    }
}
