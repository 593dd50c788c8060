// Stand-in for Google Nearby Messages' Distance (play-services-nearby, not served): the estimated distance.
package com.google.android.gms.nearby.messages;

public class Distance {
    private final double meters;

    public Distance(double meters) {
        this.meters = meters;
    }

    public double getMeters() {
        return meters;
    }
}
