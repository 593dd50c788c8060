package com.Renrivo.android.icons.iconify;

/** Icon font styles. */
public final class Iconify {
    private Iconify() {
    }

    public enum FAIconStyle {
        REGULAR, SOLID, LIGHT;

        /** The style of a tapp's iconStyle number; an unknown number gives REGULAR. */
        public static FAIconStyle fromInt(int value) {
            return value >= 0 && value < values().length ? values()[value] : REGULAR;
        }
    }
}
