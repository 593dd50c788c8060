package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "registerSetAdminSwitch": UIFactory.registerSetAdminSwitch; enabled false removes the registration. */
public class RegisterSetAdminSwitchCall extends BaseChaynsCall {
    private boolean enabled = true;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).registerSetAdminSwitch(enabled ? answer() : null);
    }
}
