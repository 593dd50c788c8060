// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform.rendering;

import android.net.Uri;

/** A loaded model: the file it was read from and its scale. */
public class Renderable {
    private final Uri source;
    private final float scale;

    Renderable(Uri source, float scale) {
        this.source = source;
        this.scale = scale;
    }

    public Uri getSource() { return source; }

    public float getScale() { return scale; }
}
