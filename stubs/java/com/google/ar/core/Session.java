// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
// The camera is the run: supplyFrame hands in what the camera sees (a picture, and the names of the reference
// images in view); images that are in the configured database are then tracked in that frame.
package com.google.ar.core;

import android.content.Context;
import android.graphics.Bitmap;

public final class Session {
    private Config config = new Config(this);

    public Session(Context context) {
    }

    public void configure(Config config) {
        this.config = new Config(config);
    }

    public Config getConfig() {
        return new Config(config);
    }

    public Frame supplyFrame(Bitmap camera, String... imagesInView) {
        return new Frame(camera, config.getAugmentedImageDatabase(), imagesInView);
    }
}
