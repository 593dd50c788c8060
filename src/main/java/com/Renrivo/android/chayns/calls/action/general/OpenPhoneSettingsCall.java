package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "openPhoneSettings": UiActionFactory.openPhoneSettings. */
public class OpenPhoneSettingsCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).openPhoneSettings();
    }
}
