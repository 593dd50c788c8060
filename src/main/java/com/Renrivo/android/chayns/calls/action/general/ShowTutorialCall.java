package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "showTutorial": UIFactory.showTutorial. */
public class ShowTutorialCall extends BaseChaynsCall {
    private Long scannerBounceInterval;
    private Boolean showNoSitesView;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).showTutorial(scannerBounceInterval, showNoSitesView);
    }
}
