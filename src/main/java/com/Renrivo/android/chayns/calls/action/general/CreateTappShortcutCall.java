package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "createTappShortcut": UiActionFactory.createTappShortcut. */
public class CreateTappShortcutCall extends BaseChaynsCall {
    private String name;
    private String imageUrl;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).createTappShortcut(name, imageUrl);
    }
}
