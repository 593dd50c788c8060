package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "setDisplayBrightness": UIFactory.setDisplayBrightness. */
public class SetDisplayBrightnessCall extends BaseChaynsCall {
    private Integer brightness;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        Integer brightnessValue = required(brightness, "brightness");
        uiFactory(requestHandler).setDisplayBrightness(brightnessValue);
    }
}
