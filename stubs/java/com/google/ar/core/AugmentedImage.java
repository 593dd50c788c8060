// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

/** A reference image of the session's database that the camera sees in this frame. */
public final class AugmentedImage implements Trackable {
    private final String name;
    private final int index;
    private final Pose centerPose;

    AugmentedImage(String name, int index, Pose centerPose) {
        this.name = name;
        this.index = index;
        this.centerPose = centerPose;
    }

    public String getName() { return name; }

    public int getIndex() { return index; }

    public Pose getCenterPose() { return centerPose; }

    @Override
    public TrackingState getTrackingState() { return TrackingState.TRACKING; }

    public Anchor createAnchor(Pose pose) {
        return new Anchor(pose);
    }
}
