package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectTappById": UiActionFactory.selectTappById. */
public class SelectTappByIdCall extends BaseChaynsCall {
    private int id;
    private String params;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectTappById(id, params);
    }
}
