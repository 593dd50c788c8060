package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showFABButton": UIFactory.showFABButton. */
public class UpdateFloatingActionButtonCall extends BaseChaynsCall {
    private String text;
    private int textSize;
    private String icon;
    private String color;
    private String colorText;
    private Progress progress;
    private FAB_POSITION position = FAB_POSITION.RIGHT;
    private int animationTimeout;
    private String badge;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler)
            .showFABButton(text, textSize, icon, color, colorText, progress, position, animationTimeout, answer(),
                badge);
    }

    public enum FAB_POSITION {
        RIGHT, CENTER, LEFT
    }

    public static class Progress {
        private boolean enabled;
        private Integer percentage;
        private String color;

        public boolean isEnabled() {
            return enabled;
        }

        public Integer getPercentage() {
            return percentage;
        }

        public String getColor() {
            return color;
        }
    }
}
