package com.Renrivo.android.slitte.manager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebView;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.renrivo.javaLogger.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

/**
 * The phone's Bluetooth for the web calls: state, scan for devices nearby, pairing, and one
 * serial (RFCOMM) link to a device that data is written to.
 */
public class BluetoothManager {
    private static final String TAG = "BluetoothManager";
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb");
    private static final BluetoothManager instance = new BluetoothManager();
    /** Request code of the system dialog asking to switch Bluetooth on; the host screen hands its answer to enableRequestAnswered. */
    public static final int REQUEST_ENABLE_BLUETOOTH = 8251;

    private ScanCallback scanCallback;
    private BluetoothSocket socket;
    /** Waits for the radio after the enable request; null once it is answered. */
    private BroadcastReceiver enableReceiver;
    /** The web views whose pages may wait for an answer parked in their registry (write result, Bluetooth switched on). */
    private final Set<ChaynsWebView> webViews = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static BluetoothManager getInstance() {
        return instance;
    }

    private BluetoothAdapter adapter() {
        android.bluetooth.BluetoothManager manager = (android.bluetooth.BluetoothManager)
                SlitteApp.Companion.getAppContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    public boolean isBluetoothEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    public void addWebView(ChaynsWebView webView) {
        webViews.add(webView);
    }

    /** Fires the answer parked under the key in each web view that has one, on the main thread. */
    private void answer(ChaynsWebViewCallback key, Object value) {
        synchronized (webViews) {
            for (ChaynsWebView webView : webViews) {
                new Handler(Looper.getMainLooper()).post(() -> webView.fireCallback(key, value));
            }
        }
    }

    /** Asks the user to switch Bluetooth on (the system dialog); BLUETOOTH_ENABLED hears true once it is on, false when declined. */
    public void enableBluetooth(Activity activity) {
        if (isBluetoothEnabled()) {
            answer(ChaynsWebViewCallback.BLUETOOTH_ENABLED, true);
        } else if (activity != null) {
            final Context context = activity.getApplicationContext();
            context.registerReceiver(enableReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context c, Intent intent) {
                    int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_ON || state == BluetoothAdapter.STATE_OFF) {
                        context.unregisterReceiver(this);
                        if (enableReceiver == this) enableReceiver = null;
                        answer(ChaynsWebViewCallback.BLUETOOTH_ENABLED, state == BluetoothAdapter.STATE_ON);
                    }
                }
            }, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BLUETOOTH);
        }
    }

    /** The system dialog's answer: a declined request changes no state, so no broadcast comes and the decline itself answers false. */
    public void enableRequestAnswered(Context context, int resultCode) {
        if (resultCode != Activity.RESULT_OK && enableReceiver != null) {
            context.getApplicationContext().unregisterReceiver(enableReceiver);
            enableReceiver = null;
            answer(ChaynsWebViewCallback.BLUETOOTH_ENABLED, false);
        }
    }

    public void checkBluetoothStatus(int bluetoothStatusType, boolean ignoreIntent, boolean ignoreCache, Callback<BluetoothEnabledCallResponse> callback) {
        BluetoothAdapter adapter = adapter();
        callback.callback(new BluetoothEnabledCallResponse(isBluetoothEnabled(), adapter == null ? BluetoothAdapter.STATE_OFF : adapter.getState()));
    }

    /** Scans for devices nearby; each device is handed on once. False when Bluetooth is off. */
    public synchronized boolean startScan(final IValueCallback<Object> onDevice) {
        stopScan();
        BluetoothAdapter adapter = adapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) {
            return false;
        }
        final Set<String> seen = new HashSet<>();
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice device = result.getDevice();
                if (!seen.add(device.getAddress())) {
                    return;
                }
                List<String> uuids = new ArrayList<>();
                if (result.getScanRecord() != null && result.getScanRecord().getServiceUuids() != null) {
                    for (ParcelUuid uuid : result.getScanRecord().getServiceUuids()) {
                        uuids.add(uuid.toString());
                    }
                }
                String name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
                onDevice.callback(new Device(name != null ? name : device.getName(), device.getAddress(), uuids, device.getType(),
                        device.getBondState() == BluetoothDevice.BOND_BONDED, isConnected(device.getAddress())));
            }
        };
        scanner.startScan(scanCallback);
        return true;
    }

    public synchronized void stopScan() {
        BluetoothAdapter adapter = adapter();
        if (scanCallback != null && adapter != null && adapter.getBluetoothLeScanner() != null) {
            adapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        scanCallback = null;
    }

    private synchronized boolean isConnected(String address) {
        return socket != null && socket.isConnected() && socket.getRemoteDevice().getAddress().equals(address);
    }

    /** Opens the serial link to the device (pairing with the pin when one is given), off the calling thread. */
    public void connect(String deviceName, String deviceAddress, String pin, Callback<Boolean> callback) {
        new Thread(() -> {
            try {
                BluetoothDevice device = adapter().getRemoteDevice(deviceAddress);
                if (pin != null && !pin.isEmpty()) {
                    device.setPin(pin.getBytes(StandardCharsets.UTF_8));
                }
                BluetoothSocket link = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                try {
                    link.connect();
                } catch (IOException | RuntimeException e) {
                    try {
                        link.close();
                    } catch (IOException ignored) {
                    }
                    throw e;
                }
                synchronized (this) {
                    closeSocket();
                    socket = link;
                }
                callback.callback(true);
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, e, "connect to " + deviceName + " failed");
                callback.callback(false);
            }
        }).start();
    }

    public void disconnectFromDevice(Callback<Boolean> callback) {
        synchronized (this) {
            closeSocket();
        }
        callback.callback(true);
    }

    private void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                Log.w(TAG, e, "close failed");
            }
            socket = null;
        }
    }

    /** Writes the data to the connected device; BLUETOOTH_WRITE hears whether it was written. */
    public synchronized void write(String data) {
        boolean written = false;
        try {
            if (socket == null) {
                throw new IOException("no device connected");
            }
            socket.getOutputStream().write(data.getBytes(StandardCharsets.UTF_8));
            written = true;
        } catch (IOException e) {
            Log.w(TAG, e, "write failed");
        }
        answer(ChaynsWebViewCallback.BLUETOOTH_WRITE, written);
    }

    /** Starts pairing; the callback hears whether it started. */
    public void pair(String deviceAddress, Callback<Boolean> callback) {
        callback.callback(adapter().getRemoteDevice(deviceAddress).createBond());
    }

    public void unpair(String deviceAddress, Callback<Boolean> callback) {
        callback.callback(removeBond(adapter().getRemoteDevice(deviceAddress)));
    }

    public void unpairAll(Callback<Boolean> callback) {
        boolean all = true;
        for (BluetoothDevice device : adapter().getBondedDevices()) {
            all &= removeBond(device);
        }
        callback.callback(all);
    }

    /** removeBond is not public API; it is reached by reflection. */
    private static boolean removeBond(BluetoothDevice device) {
        try {
            return (Boolean) device.getClass().getMethod("removeBond").invoke(device);
        } catch (ReflectiveOperationException e) {
            Log.w(TAG, e, "removeBond failed");
            return false;
        }
    }
}
