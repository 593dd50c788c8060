package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "startInternalActivity": UIFactory.startInternalActivity. */
public class StartInternalActivityCall extends BaseChaynsCall {
    private int activityNo;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).startInternalActivity(activityNo);
    }
}
