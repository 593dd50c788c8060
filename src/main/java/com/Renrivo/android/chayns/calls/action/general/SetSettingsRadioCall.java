package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "setSettingsRadio": UIFactory.setSettingsRadio. */
public class SetSettingsRadioCall extends BaseChaynsCall {
    private int fadeDurationMs;
    private int fadeType;
    private int fadeRateMs;
    private String streamUrl;
    private float volume;
    private int reconnectTimeMs;
    private int timeoutMs;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        String streamUrlValue = required(streamUrl, "streamUrl");
        uiFactory(requestHandler)
            .setSettingsRadio(fadeDurationMs, fadeType, fadeRateMs, streamUrlValue, volume, reconnectTimeMs, timeoutMs);
    }
}
