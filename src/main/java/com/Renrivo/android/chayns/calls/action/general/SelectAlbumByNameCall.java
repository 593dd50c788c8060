package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectAlbumByName": UiActionFactory.selectAlbumByName. */
public class SelectAlbumByNameCall extends BaseChaynsCall {
    private String name;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectAlbumByName(name);
    }
}
