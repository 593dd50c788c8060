package com.Renrivo.android.icons.iconify;

import android.content.Context;
import android.graphics.Typeface;

/** Icon font styles. */
public final class Iconify {
    private Iconify() {
    }

    /** The typeface of a style. No icon font ships with the app: the system's, bold for SOLID. */
    public static Typeface getTypeface(Context context, FAIconStyle style) {
        return style == FAIconStyle.SOLID ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT;
    }

    public enum FAIconStyle {
        REGULAR, SOLID, LIGHT;

        /** The style of a tapp's iconStyle number; an unknown number gives REGULAR. */
        public static FAIconStyle fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : REGULAR;
        }
    }
}
