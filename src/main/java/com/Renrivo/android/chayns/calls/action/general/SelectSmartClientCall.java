package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "selectSmartClient": UiActionFactory.selectSmartClient. */
public class SelectSmartClientCall extends BaseChaynsCall {
    private String siteId;
    private String folderId;
    private String mailId;
    private String type;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String siteIdValue = required(siteId, "siteId");
        uiActionFactory(requestHandler).selectSmartClient(siteIdValue, folderId, mailId, type);
    }
}
