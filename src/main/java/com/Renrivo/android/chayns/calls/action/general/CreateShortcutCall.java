package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "createShortcut": UiActionFactory.createShortcut. */
public class CreateShortcutCall extends BaseChaynsCall {
    private String siteId;
    private Integer tappId;
    private String targetUri;
    private String name;
    private String base64Image;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).createShortcut(siteId, tappId, targetUri, name, base64Image);
    }
}
