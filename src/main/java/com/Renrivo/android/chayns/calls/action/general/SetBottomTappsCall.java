package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.api.models.Tapp;
import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;
import java.util.ArrayList;

/** Web call "setBottomTapps": UIFactory.setBottomTapps. */
public class SetBottomTappsCall extends BaseChaynsCall {
    private ArrayList<Tapp> tapps;
    private int selectedTapId;
    private IconStyle iconStyle = IconStyle.REGULAR;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        ArrayList<Tapp> tappsValue = required(tapps, "tapps");
        uiFactory(requestHandler).setBottomTapps(tappsValue, selectedTapId, iconStyle);
    }

    public enum IconStyle {
        LIGHT, REGULAR, SOLID
    }
}
