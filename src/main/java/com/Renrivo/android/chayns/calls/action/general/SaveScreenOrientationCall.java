package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "saveScreenOrientation": UIFactory.saveScreenOrientation. */
public class SaveScreenOrientationCall extends BaseChaynsCall {
    private int orientation;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).saveScreenOrientation(orientation);
    }
}
