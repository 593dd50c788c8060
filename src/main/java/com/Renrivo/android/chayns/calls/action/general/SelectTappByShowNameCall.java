package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectTappByShowName": UiActionFactory.selectTappByShowName. */
public class SelectTappByShowNameCall extends BaseChaynsCall {
    private String showName;
    private String params;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String showNameValue = required(showName, "showName");
        uiActionFactory(requestHandler).selectTappByShowName(showNameValue, params);
    }
}
