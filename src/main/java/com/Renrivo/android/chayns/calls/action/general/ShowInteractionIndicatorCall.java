package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showInteractionIndicator": UIFactory.showInteractionIndicator. */
public class ShowInteractionIndicatorCall extends BaseChaynsCall {
    private int duration;
    private int delay;
    private boolean resetOnInteraction;
    private String foregroundColor;
    private String backgroundColor;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String foregroundColorValue = required(foregroundColor, "foregroundColor");
        String backgroundColorValue = required(backgroundColor, "backgroundColor");
        uiFactory(requestHandler)
            .showInteractionIndicator(duration, delay, resetOnInteraction, foregroundColorValue, backgroundColorValue, answer());
    }
}
