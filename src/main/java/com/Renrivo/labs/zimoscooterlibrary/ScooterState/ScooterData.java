package com.renrivo.labs.zimoscooterlibrary.ScooterState;

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceData;
import com.renrivo.labs.zimoscooterlibrary.Data.CommunicationInterval;
import com.renrivo.labs.zimoscooterlibrary.Data.RideSet;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleReadCommand;
import com.renrivo.labs.zimoscooterlibrary.ScooterCmd.ScooterBleWriteCommand;

import java.util.Objects;

/** What the scooter reported: lock and power state, ride set, report intervals. */
public class ScooterData extends DeviceData {
    private final RideSet rideSet;
    private final CommunicationInterval comInterval;
    private Boolean locked;
    private Boolean poweredOn;

    public ScooterData() {
        this(new RideSet(), new CommunicationInterval());
    }

    public ScooterData(RideSet rideSet, CommunicationInterval comInterval) {
        this.rideSet = rideSet;
        this.comInterval = comInterval;
    }

    public RideSet getRideSet() { return rideSet; }
    public CommunicationInterval getComInterval() { return comInterval; }
    public Boolean isLocked() { return locked; }
    public Boolean isPoweredOn() { return poweredOn; }

    @Override
    public boolean update(Object receivedData) {
        ScooterBleReadCommand read = (ScooterBleReadCommand) receivedData;
        byte[] d = read.getData();
        switch (read.getCmd()) {
            case ScooterBleWriteCommand.CMD_LOCK: {
                Boolean old = locked;
                locked = d[0] == 0;
                return !Objects.equals(old, locked);
            }
            case ScooterBleWriteCommand.CMD_POWER: {
                Boolean old = poweredOn;
                poweredOn = d[0] == 1;
                return !Objects.equals(old, poweredOn);
            }
            case ScooterBleWriteCommand.CMD_RIDE_SET:
                return d.length >= 2 && rideSet.update(d[0] & 0xFF, d[1] & 0xFF);
            case ScooterBleWriteCommand.CMD_COM_INTERVAL:
                return d.length >= 4 && comInterval.update(((d[0] & 0xFF) << 8) | (d[1] & 0xFF), ((d[2] & 0xFF) << 8) | (d[3] & 0xFF));
            default:
                return false;
        }
    }
}
