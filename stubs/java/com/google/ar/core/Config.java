// Stand-in for ARCore (com.google.ar:core, not served; the AR device): only the members the app calls.
package com.google.ar.core;

public final class Config {
    public enum UpdateMode { BLOCKING, LATEST_CAMERA_IMAGE }

    public enum FocusMode { FIXED, AUTO }

    private UpdateMode updateMode = UpdateMode.BLOCKING;
    private FocusMode focusMode = FocusMode.FIXED;
    private AugmentedImageDatabase augmentedImageDatabase;

    public Config(Session session) {
    }

    Config(Config other) {
        updateMode = other.updateMode;
        focusMode = other.focusMode;
        augmentedImageDatabase = other.augmentedImageDatabase;
    }

    public UpdateMode getUpdateMode() { return updateMode; }

    public Config setUpdateMode(UpdateMode mode) { updateMode = mode; return this; }

    public FocusMode getFocusMode() { return focusMode; }

    public Config setFocusMode(FocusMode mode) { focusMode = mode; return this; }

    public AugmentedImageDatabase getAugmentedImageDatabase() { return augmentedImageDatabase; }

    public Config setAugmentedImageDatabase(AugmentedImageDatabase db) { augmentedImageDatabase = db; return this; }
}
