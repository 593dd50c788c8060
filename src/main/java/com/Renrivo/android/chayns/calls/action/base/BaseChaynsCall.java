package com.Renrivo.android.chayns.calls.action.base;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;

/**
 * A web call of the page. Gson fills the subclass's fields from the page's JSON; {@link #call}
 * checks them (IllegalArgumentException on bad input) and hands them to the factory method.
 */
public abstract class BaseChaynsCall {

    /** Where the answers of this call go; set by the bridge, never read from the page's JSON. */
    private transient Callback<ChaynsCallReturn> pageAnswer;

    public abstract void call(BaseCallsInterface requestHandler);

    public void setPageAnswer(Callback<ChaynsCallReturn> pageAnswer) {
        this.pageAnswer = pageAnswer;
    }

    /** The factory's answer channel: every value reaches the page as a {@link ChaynsCallReturn}. */
    protected <T> Callback<T> answer() {
        return value -> {
            if (pageAnswer != null) {
                pageAnswer.callback(new ChaynsCallReturn(null, value));
            }
        };
    }

    /** A field the call cannot do without. */
    protected static <T> T required(T value, String name) {
        if (value == null) {
            throw new IllegalArgumentException(name + " may not be null");
        }
        return value;
    }

    /** The factory that serves this call, or an IllegalStateException when the host has none. */
    protected static <T> T factory(T factory, String name) {
        if (factory == null) {
            throw new IllegalStateException("no " + name + " in this view");
        }
        return factory;
    }

    protected static UIFactory uiFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getUIFactory(), "UIFactory");
    }

    protected static UiActionFactory uiActionFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getUiActionFactory(), "UiActionFactory");
    }

    protected static QRCodeFactory qrCodeFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getQRCodeFactory(), "QRCodeFactory");
    }

    protected static BluetoothFactory bluetoothFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getBluetoothFactory(), "BluetoothFactory");
    }

    protected static PaymentFactory paymentFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getPaymentFactory(), "PaymentFactory");
    }

    protected static BleDevicesFactory bleDevicesFactory(BaseCallsInterface handler) {
        return factory(handler == null ? null : handler.getBleDevicesFactory(), "BleDevicesFactory");
    }

    /** The envelope the page receives: either an error text or the call's return value. */
    public static class ChaynsCallReturn {
        private final String error;
        private final Object retVal;

        public ChaynsCallReturn(String error, Object retVal) {
            this.error = error;
            this.retVal = retVal;
        }

        public String getError() {
            return error;
        }

        public Object getRetVal() {
            return retVal;
        }
    }
}
