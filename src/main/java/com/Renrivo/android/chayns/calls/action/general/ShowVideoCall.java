package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showVideo": UiActionFactory.showVideo. */
public class ShowVideoCall extends BaseChaynsCall {
    private String url;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).showVideo(url);
    }
}
