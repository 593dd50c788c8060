package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectTappByName": UiActionFactory.selectTappByName. */
public class SelectTappByNameCall extends BaseChaynsCall {
    private String name;
    private String params;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String nameValue = required(name, "name");
        uiActionFactory(requestHandler).selectTappByName(nameValue, params);
    }
}
