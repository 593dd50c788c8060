package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectSmartClientEntry": UiActionFactory.selectSmartClientEntry. */
public class SelectSmartClientEntryCall extends BaseChaynsCall {
    private String entry;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectSmartClientEntry(entry);
    }
}
