package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "forceRerenderWebview": UIFactory.forceRerenderWebview. */
public class ForceRerenderWebviewCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).forceRerenderWebview();
    }
}
