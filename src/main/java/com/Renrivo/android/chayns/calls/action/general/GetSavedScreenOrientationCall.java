package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "getSavedScreenOrientation": UIFactory.getSavedScreenOrientation. */
public class GetSavedScreenOrientationCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        answer().callback(uiFactory(requestHandler).getSavedScreenOrientation());
    }
}
