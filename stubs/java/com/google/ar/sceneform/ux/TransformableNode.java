// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served; the 3D renderer): only the members the app calls.
package com.google.ar.sceneform.ux;

import com.google.ar.sceneform.Node;

public class TransformableNode extends Node {
    private final TransformationSystem system;

    public TransformableNode(TransformationSystem system) {
        this.system = system;
    }

    public boolean select() {
        return system != null && system.selectNode(this);
    }
}
