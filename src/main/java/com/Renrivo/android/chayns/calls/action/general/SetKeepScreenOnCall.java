package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "setKeepScreenOn": UIFactory.setKeepScreenOn. */
public class SetKeepScreenOnCall extends BaseChaynsCall {
    private boolean keepScreenOn;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).setKeepScreenOn(keepScreenOn);
    }
}
