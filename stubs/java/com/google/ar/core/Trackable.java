// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

public interface Trackable {
    TrackingState getTrackingState();
}
