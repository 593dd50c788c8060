package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "changeBottomMenuItemIcon": UiActionFactory.changeBottomMenuItemIcon. */
public class ChangeBottomMenuItemIconCall extends BaseChaynsCall {
    private int tappId;
    private String icon;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiActionFactory(requestHandler).changeBottomMenuItemIcon(tappId, icon);
    }
}
