package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "storageRequest": UIFactory.storageRequest. */
public class StorageRequestCall extends BaseChaynsCall {
    private boolean showAppInfo;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).storageRequest(showAppInfo, answer());
    }
}
