package com.Renrivo.android.slitte.manager;

import android.content.Context;

/** Google Pay: not available in this build (the payment service is not part of it), so nothing is set up. */
public final class PaymentManager {
    private static final PaymentManager INSTANCE = new PaymentManager();
    private Context context;

    private PaymentManager() {
    }

    public static PaymentManager getINSTANCE() {
        return INSTANCE;
    }

    public boolean isAvailable() {
        return false;
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }
}
