package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "openExternalUrl": UiActionFactory.openExternalUrl. */
public class OpenExternalUrlCall extends BaseChaynsCall {
    private String url;
    private boolean inAppBrowser;
    private boolean checkForChaynsSite;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).openExternalUrl(url, inAppBrowser, checkForChaynsSite);
    }
}
