package com.renrivo.labs.deviceControlLibrary;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.Handler;
import android.os.Looper;

import com.renrivo.labs.deviceControlLibrary.DeviceBle.BleCommunication.BleHandler;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceBooking;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand;
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressType;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Test stand-in of a BLE device behind Robolectric's Bluetooth shadows: it advertises, accepts the GATT connection,
 * shows its service (write + notify characteristics) and answers each written frame through notifications.
 */
public abstract class BlePeripheral {
    public final String mac;
    private final UUID serviceUuid;
    private final BluetoothGattService service;
    private final Handler main = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback app;
    private BluetoothGatt gatt;

    protected BlePeripheral(String mac, UUID serviceUuid, List<UUID> characteristics) {
        this.mac = mac;
        this.serviceUuid = serviceUuid;
        service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (UUID uuid : characteristics) {
            BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
                    | BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE);
            c.addDescriptor(new BluetoothGattDescriptor(BleHandler.CLIENT_CHARACTERISTIC_CONFIG, BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c);
        }
    }

    /** A frame the app wrote to the characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    protected void notify(UUID characteristic, byte[] value) {
        BluetoothGattCharacteristic c = service.getCharacteristic(characteristic);
        main.post(() -> app.onCharacteristicChanged(gatt, c, value));
    }

    /** Advertises name, service and manufacturer data (id 0xFFFF) until the app connects. */
    public void advertise(String name, byte[] manufacturerData) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        record.write(new byte[]{2, 0x01, 0x06}, 0, 3);
        ByteBuffer uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        uuid.putLong(serviceUuid.getLeastSignificantBits()).putLong(serviceUuid.getMostSignificantBits());
        record.write(17);
        record.write(0x07);
        record.write(uuid.array(), 0, 16);
        if (manufacturerData != null) {
            record.write(manufacturerData.length + 3);
            record.write(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, 0, 3);
            record.write(manufacturerData, 0, manufacturerData.length);
        }
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        record.write(nameBytes.length + 1);
        record.write(0x09);
        record.write(nameBytes, 0, nameBytes.length);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, ScanRecord.parseFromBytes(record.toByteArray()), -60, 0));
    }

    private void accept(BluetoothGatt connection) {
        gatt = connection;
        ShadowBluetoothGatt shadow = shadowOf(connection);
        app = shadow.getGattCallback();
        shadow.addDiscoverableService(service);
        for (BluetoothGattCharacteristic c : service.getCharacteristics()) shadow.allowCharacteristicNotification(c);
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                app.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                onWrite(c.getUuid(), c.getValue().clone());
            }
        });
        main.post(() -> shadow.notifyConnection(mac));
    }

    /** The device data as the last step reported it (the library clears it after disconnecting). */
    public static Object endData;

    /** Runs a command through the library the way a caller does and returns every step it reported. */
    public static List<DeviceProgress> run(DeviceControlApp app, ModuleType type, String mac, String token, long bookingStartMs, DeviceAction... actions) {
        DeviceBooking booking = new DeviceBooking("1", mac, null, token, bookingStartMs, bookingStartMs + 3_600_000);
        return run(app, new DeviceCommand(type, booking, null, actions), p -> { });
    }

    /** As above; the caller's listener sees each step after it was recorded. */
    public static List<DeviceProgress> run(DeviceControlApp app, DeviceCommand command, ProgressListener caller) {
        List<DeviceProgress> steps = new ArrayList<>();
        app.executeCommand(command, p -> {
            steps.add(p);
            endData = p.getDevice() != null ? p.getDevice().getData() : null;
            caller.onProgress(p);
        });
        for (int i = 0; i < 3000 && (steps.isEmpty() || !isEnd(steps.get(steps.size() - 1))); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(1); // lets an online authorization (own thread) answer
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return steps;
    }

    private static boolean isEnd(DeviceProgress p) {
        return p.getProgressType() == ProgressType.ON_COMMAND_FINISHED || p.getProgressType() == ProgressType.ON_COMMAND_ERROR;
    }

    public static DeviceControlApp app() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT");
        return new DeviceControlApp(RuntimeEnvironment.getApplication());
    }
}
