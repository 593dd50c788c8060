// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
package com.google.ar.sceneform;

import java.util.ArrayList;
import java.util.List;

/** The node tree of an ArSceneView; its update listeners run once a frame. */
public class Scene extends NodeParent {
    public interface OnUpdateListener {
        void onUpdate(FrameTime frameTime);
    }

    private final List<OnUpdateListener> listeners = new ArrayList<>();

    public void addOnUpdateListener(OnUpdateListener listener) {
        listeners.add(listener);
    }

    void update() {
        FrameTime time = new FrameTime();
        for (OnUpdateListener l : new ArrayList<>(listeners)) l.onUpdate(time);
    }
}
