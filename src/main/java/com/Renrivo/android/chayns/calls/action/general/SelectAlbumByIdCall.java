package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectAlbumById": UiActionFactory.selectAlbumById. */
public class SelectAlbumByIdCall extends BaseChaynsCall {
    private long id;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).selectAlbumById(id);
    }
}
