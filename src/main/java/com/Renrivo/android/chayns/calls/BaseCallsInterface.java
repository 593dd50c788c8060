package com.Renrivo.android.chayns.calls;

import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall;
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BleDevicesFactory;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.chayns.calls.factories.PaymentFactory;
import com.Renrivo.android.chayns.calls.factories.QRCodeFactory;
import com.Renrivo.android.chayns.calls.factories.UIFactory;
import com.Renrivo.android.chayns.calls.factories.UiActionFactory;

import java.util.List;

/**
 * The request handler a call runs against: the factories of the view that received the call
 * (null where the view has none) and the host's other call targets.
 */
public interface BaseCallsInterface {

    UIFactory getUIFactory();

    UiActionFactory getUiActionFactory();

    QRCodeFactory getQRCodeFactory();

    BluetoothFactory getBluetoothFactory();

    PaymentFactory getPaymentFactory();

    /** The BLE lock and plug calls; views without them keep the default. */
    default BleDevicesFactory getBleDevicesFactory() {
        return null;
    }

    CallInterface getCallInterface();

    /** Calls the host serves outside the factories. */
    interface CallInterface {
        void showUnityModel(List<ShowUnityModelCall.Model> models, int positionType, ShowUnityModelCall.PositionValue positionValue,
                            boolean useDebug, ShowUnityModelCall.GestureSettings gestureSettings);

        void sendOtaCommand(Integer commandType, OtaSendCommandCall.OtaVehicleBooking booking, OtaSendCommandCall.OtaSettings settings,
                            Callback<OtaSendCommandCall.OtaCommandResult> callback);
    }
}
