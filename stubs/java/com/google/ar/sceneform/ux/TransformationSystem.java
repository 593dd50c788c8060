// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served; the 3D renderer): only the members the app calls.
package com.google.ar.sceneform.ux;

/** Which node the user's gestures move. */
public class TransformationSystem {
    private TransformableNode selected;

    public TransformableNode getSelectedNode() { return selected; }

    boolean selectNode(TransformableNode node) {
        selected = node;
        return true;
    }
}
