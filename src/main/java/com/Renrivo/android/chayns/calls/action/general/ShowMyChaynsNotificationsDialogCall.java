package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showMyChaynsNotificationsDialog": UiActionFactory.showMyChaynsNotificationsDialog. */
public class ShowMyChaynsNotificationsDialogCall extends BaseChaynsCall {
    private String siteId;
    private String locationId;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).showMyChaynsNotificationsDialog(siteId, locationId);
    }
}
