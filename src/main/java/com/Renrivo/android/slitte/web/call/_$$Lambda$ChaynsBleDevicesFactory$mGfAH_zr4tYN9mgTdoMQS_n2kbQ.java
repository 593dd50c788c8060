/*
 * Adapts a PermissionSuccessCallback into a call on a ChaynsBleDevicesFactory instance. It
 * captures the factory plus eighteen values at construction and passes them, in the same order, to
 * _lambda$sendBleLockActionV2$20$ChaynsBleDevicesFactory when onSuccess is invoked. Its
 * constructor has the same signature as the IValueCallback adapter in this package, but onSuccess
 * receives no value from its caller. The forwarded call therefore depends only on what was
 * captured.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.chayns.calls.action.general.BleLockActionCallV2;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.interfaces.PermissionSuccessCallback;

public final /* synthetic */ class _$$Lambda$ChaynsBleDevicesFactory$mGfAH_zr4tYN9mgTdoMQS_n2kbQ implements PermissionSuccessCallback {
    private final /* synthetic */ ChaynsBleDevicesFactory f$0;
    private final /* synthetic */ boolean f$1;
    private final /* synthetic */ String f$2;
    private final /* synthetic */ int f$3;
    private final /* synthetic */ String f$4;
    private final /* synthetic */ boolean f$5;
    private final /* synthetic */ boolean f$6;
    private final /* synthetic */ String f$7;
    private final /* synthetic */ Boolean f$8;
    private final /* synthetic */ boolean f$9;
    private final /* synthetic */ Callback f$10;
    private final /* synthetic */ int f$11;
    private final /* synthetic */ boolean f$12;
    private final /* synthetic */ Boolean f$13;
    private final /* synthetic */ Boolean f$14;
    private final /* synthetic */ BleLockActionCallV2.UpdateCard f$15;
    private final /* synthetic */ Integer f$16;
    private final /* synthetic */ Boolean f$17;
    private final /* synthetic */ Boolean f$18;

    /**
     * Nothing is validated here. Objects such as the Callback and UpdateCard are held by
     * reference, so any change made to them before onSuccess runs is what the factory method sees.
     */
    public /* synthetic */ _$$Lambda$ChaynsBleDevicesFactory$mGfAH_zr4tYN9mgTdoMQS_n2kbQ(ChaynsBleDevicesFactory chaynsBleDevicesFactory, boolean z, String str, int i, String str2, boolean z2, boolean z3, String str3, Boolean bool, boolean z4, Callback callback, int i2, boolean z5, Boolean bool2, Boolean bool3, BleLockActionCallV2.UpdateCard updateCard, Integer num, Boolean bool4, Boolean bool5) {
        this.f$0 = chaynsBleDevicesFactory;
        this.f$1 = z;
        this.f$2 = str;
        this.f$3 = i;
        this.f$4 = str2;
        this.f$5 = z2;
        this.f$6 = z3;
        this.f$7 = str3;
        this.f$8 = bool;
        this.f$9 = z4;
        this.f$10 = callback;
        this.f$11 = i2;
        this.f$12 = z5;
        this.f$13 = bool2;
        this.f$14 = bool3;
        this.f$15 = updateCard;
        this.f$16 = num;
        this.f$17 = bool4;
        this.f$18 = bool5;
    }

    @Override
    public final void onSuccess() {
        // The forward happens on every onSuccess call, so invoking it twice runs the factory
        // method twice with identical arguments. If onSuccess is never invoked, the method is not
        // reached through this object. The argument order must match the target's parameters,
        // since several neighbouring ones share a type.
        this.f$0._lambda$sendBleLockActionV2$20$ChaynsBleDevicesFactory(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6, this.f$7, this.f$8, this.f$9, this.f$10, this.f$11, this.f$12, this.f$13, this.f$14, this.f$15, this.f$16, this.f$17, this.f$18);
    }
}
