// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served; the 3D renderer): only the members the app calls.
// The session starts on resume: getSessionConfiguration(session) gives the config the session is configured
// with, and the scene view is set up with the session. Frames come from ArSceneView.supplyFrame.
package com.google.ar.sceneform.ux;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import com.google.ar.core.Config;
import com.google.ar.core.Session;
import com.google.ar.sceneform.ArSceneView;

public class ArFragment extends Fragment implements ViewTreeObserver.OnWindowFocusChangeListener {
    private ArSceneView arSceneView;
    private final PlaneDiscoveryController planeDiscoveryController = new PlaneDiscoveryController();
    private final TransformationSystem transformationSystem = new TransformationSystem();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        arSceneView = new ArSceneView(requireContext());
        return arSceneView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        view.getViewTreeObserver().addOnWindowFocusChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (arSceneView.getSession() == null) {
            Session session = new Session(requireContext());
            Config config = getSessionConfiguration(session);
            session.configure(config);
            arSceneView.setupSession(session);
        }
    }

    protected Config getSessionConfiguration(Session session) {
        return new Config(session);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    public ArSceneView getArSceneView() { return arSceneView; }

    public PlaneDiscoveryController getPlaneDiscoveryController() { return planeDiscoveryController; }

    public TransformationSystem getTransformationSystem() { return transformationSystem; }
}
