package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "geoLocationRequest": UIFactory.geoLocationRequest. */
public class GeoLocationRequestCall extends BaseChaynsCall {
    private boolean showAppInfo;
    private boolean requestPermission;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).geoLocationRequest(showAppInfo, requestPermission, answer());
    }
}
