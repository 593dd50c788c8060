package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "setCurrentPromotionSettings": UIFactory.setCurrentPromotionSettings. */
public class SetCurrentPromotionSettingsCall extends BaseChaynsCall {
    private String backgroundColor;
    private PromotionAnimation animation;
    private ArrayList<PromotionItem> promotions;
    private Boolean forceDownload;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String backgroundColorValue = required(backgroundColor, "backgroundColor");
        PromotionAnimation animationValue = required(animation, "animation");
        ArrayList<PromotionItem> promotionsValue = required(promotions, "promotions");
        uiFactory(requestHandler)
            .setCurrentPromotionSettings(backgroundColorValue, animationValue, promotionsValue, forceDownload, answer());
    }

    public static class PromotionAnimation {
        private int type;
        private int duration;
    }

    public static class PromotionItem {
        private String id;
        private String url;
        private boolean isVideo;
    }

    public static class PromotionRetValue {
        private final String id;
        private final int status;

        public PromotionRetValue(String id, int status) {
            this.id = id;
            this.status = status;
        }
    }
}
