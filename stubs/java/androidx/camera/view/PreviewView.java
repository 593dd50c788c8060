// Stand-in for CameraX (androidx.camera, not served): only the members the app calls; the camera itself is
// stubs.camera.SuppliedFrames. The preview shows nothing: the supplied frames go to the analysis.
package androidx.camera.view;

import android.content.Context;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {
    private final Preview.SurfaceProvider surfaceProvider = new Preview.SurfaceProvider() {
    };

    public PreviewView(Context context) {
        super(context);
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return surfaceProvider;
    }
}
