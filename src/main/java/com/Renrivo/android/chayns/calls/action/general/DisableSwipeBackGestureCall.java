package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "disableSwipeBackGesture": UIFactory.disableSwipeBackGesture. */
public class DisableSwipeBackGestureCall extends BaseChaynsCall {
    private boolean enabled;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).disableSwipeBackGesture(answer(), enabled);
    }
}
