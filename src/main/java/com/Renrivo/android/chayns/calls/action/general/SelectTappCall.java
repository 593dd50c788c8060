package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectTapp": UiActionFactory.selectTapp. */
public class SelectTappCall extends BaseChaynsCall {
    private Tapp tapp;
    private String params;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        Tapp tappValue = required(tapp, "tapp");
        uiActionFactory(requestHandler).selectTapp(tappValue, params);
    }
}
