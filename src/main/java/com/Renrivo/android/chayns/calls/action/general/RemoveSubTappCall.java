package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "removeSubTapp": UiActionFactory.removeSubTapp. */
public class RemoveSubTappCall extends BaseChaynsCall {
    private int tappID;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).removeSubTapp(tappID);
    }
}
