package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "startScreenBlinker": UIFactory.startScreenBlinker. */
public class StartScreenBlinkerCall extends BaseChaynsCall {
    private boolean enabled;
    private ArrayList<Integer> pattern;
    private int count;
    private String color;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        ArrayList<Integer> patternValue = required(pattern, "pattern");
        String colorValue = required(color, "color");
        uiFactory(requestHandler).startScreenBlinker(enabled, patternValue, count, colorValue, answer());
    }
}
