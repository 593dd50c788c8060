package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/** Web call "removeOldPromotion": UIFactory.removeOldPromotion. */
public class RemoveOldPromotionCall extends BaseChaynsCall {
    @Override
    public void call(BaseCallsInterface requestHandler) {
        uiFactory(requestHandler).removeOldPromotion(answer());
    }
}
