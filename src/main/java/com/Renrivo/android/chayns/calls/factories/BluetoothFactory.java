package com.Renrivo.android.chayns.calls.factories;

import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;

/** The Bluetooth and BLE web calls. */
public interface BluetoothFactory {
    boolean isBluetoothEnabled();

    void connectBluetoothDevice(String deviceName, String deviceAddress, String pin, Callback<Boolean> callback);

    void disconnectBluetoothDevice(Callback<Boolean> callback);

    void getConnectedBluetoothDevice(Callback<Object> callback);

    void scanForBluetoothDevices(Callback<Object> callback);

    void pairBluetoothDevice(String deviceAddress, Callback<Boolean> callback);

    void unpairAllBluetoothDevices(Callback<Boolean> callback);

    void unpairBluetoothDevice(String deviceAddress, Callback<Boolean> callback);

    void startBluetoothConnectionListener(boolean enable, Callback<Object> callback);

    void stopBluetoothScan();

    void writeToBluetoothDevice(String data, Callback<Object> callback);

    void enabledBluetooth(Callback<Boolean> callback);

    void bleScanDevices(boolean onlySlitte, String filter, Callback<Integer> callback);

    boolean bleIdentifierAdvertised(Boolean advertised);

    void bleWifiScan(String onlySlitte, Callback<Object> callback);

    void bleConnectWifi(String ssid, String password, int authorizationType, String identifier, String signature, String bleAdvertiseId,
                        Callback<BleWifiConnectCall.BleConnectWifiCallResponse> callback);

    void bleServer(boolean enable, Callback<Object> callback);

    void stopBleWifiScan();

    void startBlePersonSearch(boolean scan, Integer timeout, Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback, String pk);

    void getBleDevices(Integer status, Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback);

    void isBluetoothEnabled(int bluetoothStatusType, boolean ignoreIntent, boolean ignoreCache, Callback<BluetoothEnabledCallResponse> callback);

    void setLanConfigOnBlePeripheral(String deviceName, boolean useDhcp, String lanIp, String subnet, String gateway, String dns,
                                     Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback);
}
