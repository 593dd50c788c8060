package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "toggleTitleImage": UIFactory.toggleTitleImage. */
public class ToggleTitleImageCall extends BaseChaynsCall {
    private boolean show;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).toggleTitleImage(show);
    }
}
