// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): BLE events of the SDK's service.
package com.callebex.sdk.service.ble.callback;

import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;

public interface BleListener {
    void onBluetoothStateChanged(BluetoothState newState, BluetoothState previousState);

    void onActionPerformed(OtaOperation operation, OtaState state);
}
