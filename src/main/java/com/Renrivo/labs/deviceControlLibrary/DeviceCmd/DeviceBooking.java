package com.renrivo.labs.deviceControlLibrary.DeviceCmd;

/** Who may use which device when: the device (MAC or BLE name), the user's token and the booked time span. */
public class DeviceBooking {
    private final String id;
    private final String lockIdOrMac;
    private final String name;
    private final String token;
    private final long beginTimestampMs;
    private final long endTimestampMs;

    public DeviceBooking(String id, String lockIdOrMac, String name, String token, long beginTimestampMs, long endTimestampMs) {
        this.id = id;
        this.lockIdOrMac = lockIdOrMac;
        this.name = name;
        this.token = token;
        this.beginTimestampMs = beginTimestampMs;
        this.endTimestampMs = endTimestampMs;
    }

    public String getId() { return id; }
    public String getLockIdOrMac() { return lockIdOrMac; }
    public String getName() { return name; }
    public String getToken() { return token; }
    public long getBeginTimestampMs() { return beginTimestampMs; }
    public long getEndTimestampMs() { return endTimestampMs; }

    public boolean isValidAt(long timeMs) {
        return timeMs >= beginTimestampMs && timeMs <= endTimestampMs;
    }

    /** A device fits when its MAC equals the booked one or, without a MAC, its BLE name equals the booked name. */
    public boolean fits(String mac, String deviceName) {
        if (lockIdOrMac != null && !lockIdOrMac.isEmpty()) return lockIdOrMac.equalsIgnoreCase(mac);
        return name != null && name.equals(deviceName);
    }
}
