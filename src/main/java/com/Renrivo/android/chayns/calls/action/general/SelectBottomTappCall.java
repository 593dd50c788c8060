package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectBottomTapp": UiActionFactory.selectBottomTapp. */
public class SelectBottomTappCall extends BaseChaynsCall {
    private int id;
    private int position;
    private boolean screenOnly;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectBottomTapp(id, position, screenOnly);
    }
}
