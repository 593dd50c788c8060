package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "vibrate": UiActionFactory.vibrate. */
public class VibrateCall extends BaseChaynsCall {
    private long[] pattern;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        long[] patternValue = required(pattern, "pattern");
        uiActionFactory(requestHandler).vibrate(patternValue);
    }
}
