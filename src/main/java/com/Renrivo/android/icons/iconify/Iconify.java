package com.Renrivo.android.icons.iconify;

/** Icon font styles. */
public final class Iconify {
    private Iconify() {
    }

    public enum FAIconStyle {
        REGULAR, SOLID, LIGHT
    }
}
