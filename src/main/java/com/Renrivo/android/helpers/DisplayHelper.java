package com.Renrivo.android.helpers;

import android.content.Context;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

/** The display's usable size and its real size (with the system bars). */
public class DisplayHelper {
    private final Display display;

    public DisplayHelper(Context context) {
        display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    }

    public Point getSize() {
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    /** The screen's rotation (Surface.ROTATION_0 … ROTATION_270). */
    public int getRotation() {
        return display.getRotation();
    }

    public Point getRealSize() {
        Point size = new Point();
        display.getRealSize(size);
        return size;
    }
}
