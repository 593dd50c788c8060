package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "enableAdminSwitch": UiActionFactory.enableAdminSwitch. */
public class EnableAdminSwitchCall extends BaseChaynsCall {
    private boolean enable;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).enableAdminSwitch(enable);
    }
}
