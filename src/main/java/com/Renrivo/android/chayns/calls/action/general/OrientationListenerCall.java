package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "orientationListener": UIFactory.orientationListener. */
public class OrientationListenerCall extends BaseChaynsCall {
    private int interval;
    private boolean ongoing;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).orientationListener(interval, ongoing, answer());
    }

    public static class OrientationInfo {
        private final float azimuth;
        private final float pitch;
        private final float roll;

        public OrientationInfo(float azimuth, float pitch, float roll) {
            this.azimuth = azimuth;
            this.pitch = pitch;
            this.roll = roll;
        }
    }
}
