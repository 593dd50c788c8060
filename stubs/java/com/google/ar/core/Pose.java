// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

/** A position in the world (meters). */
public final class Pose {
    private final float[] translation;

    public Pose(float[] translation, float[] rotation) {
        this.translation = translation.clone();
    }

    public float tx() { return translation[0]; }

    public float ty() { return translation[1]; }

    public float tz() { return translation[2]; }
}
