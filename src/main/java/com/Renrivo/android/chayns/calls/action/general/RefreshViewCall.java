package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "refreshView": UiActionFactory.refreshView. */
public class RefreshViewCall extends BaseChaynsCall {
    private int type;
    private boolean clearCache;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).refreshView(type, clearCache);
    }
}
