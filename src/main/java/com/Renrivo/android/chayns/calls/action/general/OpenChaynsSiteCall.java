package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "openChaynsSite": UiActionFactory.openExternalUrl. */
public class OpenChaynsSiteCall extends BaseChaynsCall {
    private String siteId;
    private String color;
    private int colorMode;
    private String tappIdUrl;
    private String title;
    private boolean noPushCheck;
    private Boolean login;
    private String param;
    private String customDomain;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler)
            .openExternalUrl(siteId, color, colorMode, tappIdUrl, title, noPushCheck, login, param, customDomain);
    }
}
