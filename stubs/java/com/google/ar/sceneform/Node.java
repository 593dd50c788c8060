// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform;

import com.google.ar.sceneform.math.Quaternion;
import com.google.ar.sceneform.rendering.Renderable;

public class Node extends NodeParent {
    private String name = "Node";
    private NodeParent parent;
    private Renderable renderable;
    private Quaternion localRotation = new Quaternion();

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public NodeParent getParent() { return parent; }

    public void setParent(NodeParent parent) {
        if (this.parent != null) this.parent.children.remove(this);
        this.parent = parent;
        if (parent != null) parent.children.add(this);
    }

    public Renderable getRenderable() { return renderable; }

    public void setRenderable(Renderable renderable) { this.renderable = renderable; }

    public Quaternion getLocalRotation() { return localRotation; }

    public void setLocalRotation(Quaternion rotation) { localRotation = rotation; }
}
