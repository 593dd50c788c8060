// Stand-in for Sceneform (com.google.ar.sceneform:*, not served; the 3D renderer): only the members the app calls; nothing is drawn.
// The run is the camera: supplyFrame(picture, names of reference images in view) makes the session's next
// frame and runs the scene's update listeners, as a camera frame would.
package com.google.ar.sceneform;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.FrameLayout;

import com.google.ar.core.Frame;
import com.google.ar.core.Session;
import com.google.ar.sceneform.rendering.PlaneRenderer;

public class ArSceneView extends FrameLayout {
    private final Scene scene = new Scene();
    private final PlaneRenderer planeRenderer = new PlaneRenderer();
    private Session session;
    private Frame frame;

    public ArSceneView(Context context) {
        super(context);
    }

    public void setupSession(Session session) { this.session = session; }

    public Session getSession() { return session; }

    public Scene getScene() { return scene; }

    public PlaneRenderer getPlaneRenderer() { return planeRenderer; }

    /** The latest frame, or null before the first one. */
    public Frame getArFrame() { return frame; }

    public void supplyFrame(Bitmap camera, String... imagesInView) {
        if (session == null) return;
        frame = session.supplyFrame(camera, imagesInView);
        scene.update();
    }
}
