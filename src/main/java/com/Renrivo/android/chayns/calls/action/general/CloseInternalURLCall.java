package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "closeInternalURL": UiActionFactory.closeCurrentView. */
public class CloseInternalURLCall extends BaseChaynsCall {
    private CloseInternalURLCallData data;
    private boolean animate = true;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).closeCurrentView(data, animate);
    }

    /** What the closed view hands back to the page that opened it. */
    public static class CloseInternalURLCallData {
        private Object data;

        public Object getData() {
            return data;
        }
    }
}
