package com.renrivo.labs.zimoscooterlibrary.Data;

/** The ride values the scooter sets together: max speed (km/h) and acceleration level. */
public class RideSet {
    private Integer maxSpeed;
    private Integer acceleration;
    private boolean fromDevice;

    public Integer getMaxSpeed() { return maxSpeed; }
    public Integer getAcceleration() { return acceleration; }

    /** True once the values were read from the scooter. */
    public boolean isFromDevice() { return fromDevice; }

    public boolean update(int maxSpeed, int acceleration) {
        boolean changed = !fromDevice || this.maxSpeed != maxSpeed || this.acceleration != acceleration;
        this.maxSpeed = maxSpeed;
        this.acceleration = acceleration;
        fromDevice = true;
        return changed;
    }
}
