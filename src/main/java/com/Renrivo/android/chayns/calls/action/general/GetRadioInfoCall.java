package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "getRadioInfo": UIFactory.getRadioInfo. */
public class GetRadioInfoCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).getRadioInfo(answer());
    }

    public static class GetRadioInfoRetValue {
        private final String info;
        private final int status;
        private final String message;

        public GetRadioInfoRetValue(String info, int status, String message) {
            this.info = info;
            this.status = status;
            this.message = message;
        }

        public String getInfo() {
            return info;
        }

        public int getStatus() {
            return status;
        }

        public String getMessage() {
            return message;
        }
    }
}
