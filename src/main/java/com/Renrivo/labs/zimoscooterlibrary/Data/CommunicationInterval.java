package com.renrivo.labs.zimoscooterlibrary.Data;

/** How often (seconds) the scooter reports while driving and while parked; set together. */
public class CommunicationInterval {
    private Integer drivingS;
    private Integer parkingS;
    private boolean fromDevice;

    public Integer getDrivingS() { return drivingS; }
    public Integer getParkingS() { return parkingS; }

    /** True once the values were read from the scooter. */
    public boolean isFromDevice() { return fromDevice; }

    public boolean update(int drivingS, int parkingS) {
        boolean changed = !fromDevice || this.drivingS != drivingS || this.parkingS != parkingS;
        this.drivingS = drivingS;
        this.parkingS = parkingS;
        fromDevice = true;
        return changed;
    }
}
