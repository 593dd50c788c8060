package com.Renrivo.android.chayns.calls.action.general;

/** What a page registered for design changes (DESIGN_SETTING_CHANGE) receives. */
public class DesignSettingsChanged {

    public static class DesignSettingsResponse {
        /** 1 dark, 0 light. */
        private final int colorMode;

        public DesignSettingsResponse(int colorMode) {
            this.colorMode = colorMode;
        }

        public int getColorMode() { return colorMode; }
    }
}
