// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.core.Anchor;

/** A node held at an ARCore anchor. */
public class AnchorNode extends Node {
    private Anchor anchor;

    public AnchorNode(Anchor anchor) {
        this.anchor = anchor;
    }

    public Anchor getAnchor() { return anchor; }

    public void setAnchor(Anchor anchor) { this.anchor = anchor; }
}
