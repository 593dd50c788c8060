package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "isPTREnabled": UIFactory.isPTREnabled. */
public class IsPTREnabledCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        answer().callback(uiFactory(requestHandler).isPTREnabled());
    }
}
