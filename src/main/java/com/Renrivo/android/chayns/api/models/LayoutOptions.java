package com.Renrivo.android.chayns.api.models;

/** How a tapp is laid out; an EXCLUSIVE tapp is shown on its own, without the app's navigation. */
public class LayoutOptions {

    public enum ViewModes {
        DEFAULT, EXCLUSIVE
    }

    private ViewModes viewMode = ViewModes.DEFAULT;

    public ViewModes getViewMode() {
        return viewMode;
    }

    public void setViewMode(ViewModes viewMode) {
        this.viewMode = viewMode;
    }
}
