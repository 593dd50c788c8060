package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "registerRefreshRequest": UIFactory.registerRefreshRequest; enabled false removes the registration. */
public class RegisterRefreshRequestCall extends BaseChaynsCall {
    private boolean enabled = true;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).registerRefreshRequest(enabled ? answer() : null);
    }
}
