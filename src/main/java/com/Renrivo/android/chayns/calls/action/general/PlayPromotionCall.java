package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "playPromotion": UIFactory.playPromotion. */
public class PlayPromotionCall extends BaseChaynsCall {
    private String id;
    private boolean prepare;
    private boolean loop;
    private boolean isVideo;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String idValue = required(id, "id");
        uiFactory(requestHandler).playPromotion(idValue, prepare, loop, isVideo, answer());
    }

    public static class PlayPromotionRetValue {
        private final String id;
        private final int status;

        public PlayPromotionRetValue(String id, int status) {
            this.id = id;
            this.status = status;
        }
    }
}
