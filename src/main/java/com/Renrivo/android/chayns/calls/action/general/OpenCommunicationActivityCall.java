package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import com.Renrivo.android.chayns.calls.data.Intercom;

/** Web call "openCommunicationActivity": UIFactory.openCommunicationActivity. */
public class OpenCommunicationActivityCall extends BaseChaynsCall {
    private String viewId;
    private String url;
    private boolean replace;
    private Intercom.IntercomHeader header;
    private boolean shadowVisibleOnScroll;
    private String onViewChange;
    private String onBackClick;
    private Object customContent;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String viewIdValue = required(viewId, "viewId");
        uiFactory(requestHandler)
            .openCommunicationActivity(viewIdValue, url, replace, header, shadowVisibleOnScroll, onViewChange, onBackClick,
                answer(), customContent);
    }
}
