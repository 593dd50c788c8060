package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "screenshot": UiActionFactory.screenshot. */
public class ScreenshotCall extends BaseChaynsCall {
    private boolean saveInGallery;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).screenshot(saveInGallery, answer());
    }

    public static class Result {
        public static final int STATUS_NOT_EXECUTED = 0;
        public static final int STATUS_OK = 1;
        public static final int STATUS_FAILED = 2;
        public static final int STATUS_NO_PERMISSION = 3;

        private final int status;
        private final int saveStatus;
        private final String base64;

        public Result(int status, int saveStatus, String base64) {
            this.status = status;
            this.saveStatus = saveStatus;
            this.base64 = base64;
        }
    }
}
