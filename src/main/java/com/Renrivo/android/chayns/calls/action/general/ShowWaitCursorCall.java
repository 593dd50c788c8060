package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showWaitCursor": UIFactory.showWaitCursor. */
public class ShowWaitCursorCall extends BaseChaynsCall {
    private boolean show;
    private Long timeout;
    private String text;
    private Integer progress;
    private String progressText;
    private long disappearTimeout;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).showWaitCursor(show, timeout, text, progress, progressText, disappearTimeout);
    }
}
