package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Tapp;

/** Web call "createOrUpdateSubTapp": UiActionFactory.createOrUpdateSubTapp. */
public class CreateOrUpdateSubTappCall extends BaseChaynsCall {
    private Tapp tapp;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        Tapp tappValue = required(tapp, "tapp");
        uiActionFactory(requestHandler).createOrUpdateSubTapp(tappValue);
    }
}
