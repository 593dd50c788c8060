package com.Renrivo.android.colors;

import android.content.Context;
import android.graphics.Color;

import com.Renrivo.android.slitte.SlitteApp;

/**
 * The app's colours, all derived from the site's scheme colour and its light or dark mode. The application
 * (an IColorInitialize) sets them when they are first needed and again after clearInstance().
 */
public class ColorManager implements Cloneable {
    public enum MODE {
        LIGHT, DARK
    }

    public interface IColorInitialize {
        void initializeColorManager();
    }

    public static final ColorManager INSTANCE = new ColorManager();

    private boolean initialized;
    private int color = Color.parseColor("#6E6E6E");
    private MODE mode = MODE.LIGHT;

    public static ColorManager getINSTANCE() {
        if (!INSTANCE.initialized) {
            INSTANCE.initialized = true;
            Context app = SlitteApp.Companion.getAppContext();
            if (app instanceof IColorInitialize) ((IColorInitialize) app).initializeColorManager();
        }
        return INSTANCE;
    }

    public static void clearInstance() {
        INSTANCE.initialized = false;
    }

    public void init(int schemeColor, MODE mode) {
        initialized = true;
        color = schemeColor;
        this.mode = mode;
    }

    public MODE getMode() {
        return mode;
    }

    /** Sets the mode of this copy (a clone styles one dialog). */
    public void setMode(MODE mode) {
        this.mode = mode;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    /** The scheme colour over the background, with the given share (1 = the pure colour). */
    public int getColor(float share) {
        int bg = mode == MODE.DARK ? Color.BLACK : Color.WHITE;
        return Color.rgb(mix(Color.red(color), Color.red(bg), share), mix(Color.green(color), Color.green(bg), share),
                mix(Color.blue(color), Color.blue(bg), share));
    }

    private static int mix(int a, int b, float share) {
        return Math.round(a * share + b * (1 - share));
    }

    public int getToolbar() {
        return getINSTANCE().color;
    }

    public int getStatusBar() {
        float[] hsv = new float[3];
        Color.colorToHSV(getToolbar(), hsv);
        hsv[2] *= 0.8f;
        return Color.HSVToColor(hsv);
    }

    public int getTitle() {
        return getToolbar();
    }

    public int getWaitcursor() {
        return getToolbar();
    }

    public int getMenuActiveText() {
        return getToolbar();
    }

    public int getBodyText() {
        return (this == INSTANCE ? getINSTANCE() : this).mode == MODE.DARK ? Color.WHITE : Color.parseColor("#222222");
    }

    public int getChaynsIDText() {
        return Color.WHITE;
    }

    public int getProgressBarBackground() {
        return getINSTANCE().getColor(0.1f);
    }

    public int getTappBackground() {
        return (this == INSTANCE ? getINSTANCE() : this).mode == MODE.DARK ? Color.parseColor("#121212") : Color.WHITE;
    }
}
