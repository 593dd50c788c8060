package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "onBackButtonPressed": UIFactory.onBackButtonPressed. */
public class OnBackButtonPressedCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).onBackButtonPressed();
    }
}
