package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showToast": UIFactory.showToast. */
public class ShowToast extends BaseChaynsCall {
    private String title;
    private String description;
    private String linkText;
    private String icon;
    private ToastTypes type = ToastTypes.NEUTRAL;
    private boolean showDurationBar;
    private boolean showCloseIcon;
    private boolean permanent;
    private boolean show = true;
    private long duration = 5000;
    private String callback;
    private String onCloseCallback;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler)
            .showToast(title, description, linkText, icon, type, showDurationBar, showCloseIcon, permanent, show,
                duration, callback, onCloseCallback);
    }

    public enum ToastTypes {
        NEUTRAL, SUCCESS, WARNING, ERROR
    }
}
