package com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.interfaces.CharacteristicActionCallback;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommandSettings;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType;
import com.renrivo.labs.deviceControlLibrary.DeviceControlModule;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * A module's BLE side on Android's Bluetooth API: scans with a service filter, connects, discovers the services,
 * switches the notifications on (CCCD), writes and reads characteristics. Every GATT event is handed to the module on
 * the main thread.
 */
@SuppressLint("MissingPermission")
public class BleHandler {
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final DeviceControlModule module;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ArrayDeque<BluetoothGattDescriptor> pendingDescriptors = new ArrayDeque<>();
    private List<UUID> notifyCharacteristicUuids = new ArrayList<>();
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;
    private CharacteristicActionCallback pendingCallback;
    private int pendingActionType;
    private final Runnable actionTimeout = new Runnable() {
        @Override
        public void run() {
            pendingCallback = null;
            module.bleActionTimeout();
        }
    };

    public BleHandler(Context context, DeviceControlModule module) {
        this.context = context;
        this.module = module;
    }

    private BluetoothLeScanner scanner() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled() ? adapter.getBluetoothLeScanner() : null;
    }

    /** Scans for devices advertising serviceUuid (all devices if filterByService is false); notifyCharacteristicUuids are switched on after connecting. */
    public void startScan(DeviceCommandSettings settings, UUID serviceUuid, boolean filterByService, List<UUID> notifyCharacteristicUuids) {
        this.notifyCharacteristicUuids = notifyCharacteristicUuids != null ? notifyCharacteristicUuids : new ArrayList<>();
        BluetoothLeScanner scanner = scanner();
        if (scanner == null) {
            handler.post(() -> module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "bluetooth is off")));
            return;
        }
        List<ScanFilter> filters = new ArrayList<>();
        if (filterByService) filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build());
        ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(settings.getScanMode().getValue())
                .setMatchMode(settings.getMatchMode().getValue()).build();
        stopScan();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                handler.post(() -> module.bleScanResult(result));
            }

            @Override
            public void onScanFailed(int errorCode) {
                handler.post(() -> module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "scan failed: " + errorCode)));
            }
        };
        scanner.startScan(filters, scanSettings, scanCallback);
    }

    public void stopScan() {
        BluetoothLeScanner scanner = scanner();
        if (scanCallback != null && scanner != null) scanner.stopScan(scanCallback);
        scanCallback = null;
    }

    public void connect(BluetoothDevice device) {
        gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    }

    /** Closes the connection; false when there was none. Events of a closed connection are ignored. */
    public boolean disconnect() {
        handler.removeCallbacks(actionTimeout);
        pendingCallback = null;
        pendingDescriptors.clear();
        if (gatt == null) return false;
        BluetoothGatt closing = gatt;
        gatt = null;
        closing.disconnect();
        closing.close();
        return true;
    }

    /** Writes data (actionType 1) to or reads (0) the characteristic; the callback follows when the device confirmed. */
    public boolean executeAction(int actionType, BleDevice bleDevice, UUID characteristicUuid, byte[] data, int timeoutMs,
                                 CharacteristicActionCallback callback) throws DeviceException {
        BluetoothGatt target = bleDevice != null ? bleDevice.getGatt() : null;
        if (target == null || target != gatt) throw new DeviceException(ProgressErrorType.CONNECTION_LOST, "not connected");
        BluetoothGattCharacteristic characteristic = null;
        for (BluetoothGattService service : target.getServices()) {
            if (characteristic == null) characteristic = service.getCharacteristic(characteristicUuid);
        }
        if (characteristic == null) throw new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "characteristic not found: " + characteristicUuid);
        pendingCallback = callback;
        pendingActionType = actionType;
        boolean started;
        if (actionType == 0) {
            started = target.readCharacteristic(characteristic);
        } else {
            characteristic.setValue(data);
            started = target.writeCharacteristic(characteristic);
        }
        if (!started) {
            pendingCallback = null;
            throw new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "characteristic action " + actionType + " not started");
        }
        handler.removeCallbacks(actionTimeout);
        handler.postDelayed(actionTimeout, timeoutMs);
        return true;
    }

    private void writeNextDescriptor(BluetoothGatt g) {
        BluetoothGattDescriptor descriptor = pendingDescriptors.poll();
        if (descriptor == null) {
            module.bleConnected(g);
            return;
        }
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        if (!g.writeDescriptor(descriptor)) module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "notification not enabled"));
    }

    private void onActionDone(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
        CharacteristicActionCallback callback = pendingCallback;
        if (g != gatt || callback == null) return;
        handler.removeCallbacks(actionTimeout);
        pendingCallback = null;
        if (status != BluetoothGatt.GATT_SUCCESS) {
            module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "characteristic action failed, status " + status));
            return;
        }
        callback.onCharacteristicAction(pendingActionType, g, characteristic, status);
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            handler.post(() -> {
                if (g != gatt) return;
                if (newState == BluetoothProfile.STATE_CONNECTED && status == BluetoothGatt.GATT_SUCCESS) {
                    if (!g.discoverServices()) module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "service discovery not started"));
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED || status != BluetoothGatt.GATT_SUCCESS) {
                    disconnect();
                    module.bleDisconnected();
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            handler.post(() -> {
                if (g != gatt) return;
                pendingDescriptors.clear();
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    module.bleError(new DeviceException(ProgressErrorType.BLUETOOTH_ERROR, "service discovery failed, status " + status));
                    return;
                }
                for (BluetoothGattService service : g.getServices()) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (!notifyCharacteristicUuids.contains(characteristic.getUuid())) continue;
                        g.setCharacteristicNotification(characteristic, true);
                        BluetoothGattDescriptor cccd = characteristic.getDescriptor(CLIENT_CHARACTERISTIC_CONFIG);
                        if (cccd != null) pendingDescriptors.add(cccd);
                    }
                }
                writeNextDescriptor(g);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            handler.post(() -> {
                if (g == gatt) writeNextDescriptor(g);
            });
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            handler.post(() -> onActionDone(g, characteristic, status));
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value, int status) {
            handler.post(() -> {
                onActionDone(g, characteristic, status);
                if (g == gatt) module.bleCharacteristicChanged(g, characteristic, value);
            });
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            onCharacteristicRead(g, characteristic, characteristic.getValue(), status);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            byte[] copy = value.clone();
            handler.post(() -> {
                if (g == gatt) module.bleCharacteristicChanged(g, characteristic, copy);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            onCharacteristicChanged(g, characteristic, characteristic.getValue());
        }
    };
}
