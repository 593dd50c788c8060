// Stand-in for Sceneform UX (com.google.ar.sceneform.ux, not served; the 3D renderer): only the members the app calls.
package com.google.ar.sceneform.ux;

import android.view.View;

/** The "move your phone" hint; hidden here. */
public class PlaneDiscoveryController {
    private View instructionView;
    private boolean shown = true;

    public void hide() { shown = false; }

    public void setInstructionView(View view) { instructionView = view; }
}
