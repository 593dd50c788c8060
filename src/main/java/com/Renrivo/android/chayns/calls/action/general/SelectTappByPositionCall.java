package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectTappByPosition": UiActionFactory.selectTappByPositition. */
public class SelectTappByPositionCall extends BaseChaynsCall {
    private int position;
    private String params;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectTappByPositition(position, params);
    }
}
