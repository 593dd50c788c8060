package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "openInternalURL": UiActionFactory.openInternalURL. */
public class ShowInternalURL extends BaseChaynsCall {
    private String url;
    private String title;
    private boolean exclusiveView;
    private TYPE type;
    private ANIMATION animation;
    private boolean openInApp;
    private boolean chayns;
    private boolean sendAuth;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler)
            .openInternalURL(url, title, exclusiveView, type, animation, answer(), openInApp, chayns, sendAuth);
    }

    public enum TYPE {
        DEFAULT, WEB
    }

    public enum ANIMATION {
        DEFAULT, BOTTOM
    }
}
