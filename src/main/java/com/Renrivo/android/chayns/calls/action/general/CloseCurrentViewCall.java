package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "closeCurrentView": UiActionFactory.closeCurrentView. */
public class CloseCurrentViewCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).closeCurrentView();
    }
}
