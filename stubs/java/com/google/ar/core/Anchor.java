// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

/** A fixed pose in the world; once detached it no longer tracks. */
public final class Anchor {
    private final Pose pose;
    private TrackingState state = TrackingState.TRACKING;

    Anchor(Pose pose) {
        this.pose = pose;
    }

    public Pose getPose() { return pose; }

    public TrackingState getTrackingState() { return state; }

    public void detach() {
        state = TrackingState.STOPPED;
    }
}
