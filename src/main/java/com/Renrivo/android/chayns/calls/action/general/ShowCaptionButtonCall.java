package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showCaptionButton": UIFactory.showCaptionButton. */
public class ShowCaptionButtonCall extends BaseChaynsCall {
    private String name;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String nameValue = required(name, "name");
        uiFactory(requestHandler).showCaptionButton(nameValue, answer());
    }
}
