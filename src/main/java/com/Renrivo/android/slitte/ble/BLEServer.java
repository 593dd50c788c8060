package com.Renrivo.android.slitte.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattServerCallback;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiEnterpriseConfig;
import android.net.wifi.WifiManager;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.javaLogger.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * GATT server of the app's service (SlitteApp.bleServiceUuid()) for the Wi-Fi set-up of this
 * phone: a set-up client reads the networks the phone sees (JSON array of SSIDs) and writes the
 * network it is to join ({"ssid", "encryptionType", "key", "user", "username"}); the write is
 * answered with the network id, -1 when it could not be joined.
 */
public class BLEServer {
    private static final String TAG = "BLEServer";
    static final UUID WIFI_SCAN = UUID.fromString("7a3e0001-5bdb-405c-bc19-000000000000");
    static final UUID WIFI_CONNECT = UUID.fromString("7a3e0002-5bdb-405c-bc19-000000000000");

    /** Encryption types of bleConnectWifi. */
    public static final int ENCRYPTION_NONE = 0, ENCRYPTION_WEP = 1, ENCRYPTION_WPA = 2, ENCRYPTION_EAP = 3;

    private BluetoothGattServer gattServer;

    private final BluetoothGattServerCallback callback = new BluetoothGattServerCallback() {
        private final ByteArrayOutputStream prepared = new ByteArrayOutputStream();

        @Override
        public void onExecuteWrite(BluetoothDevice device, int requestId, boolean execute) {
            byte[] value = prepared.toByteArray();
            prepared.reset();
            if (execute && value.length > 0) {
                joinRequestedNetwork(device, requestId, value);
            } else {
                respond(device, requestId, BluetoothGatt.GATT_SUCCESS, null);
            }
        }

        @Override
        public void onCharacteristicReadRequest(BluetoothDevice device, int requestId, int offset, BluetoothGattCharacteristic characteristic) {
            byte[] value = WIFI_SCAN.equals(characteristic.getUuid()) ? new JSONArray(ssids()).toString().getBytes(StandardCharsets.UTF_8) : new byte[0];
            respond(device, requestId, BluetoothGatt.GATT_SUCCESS, offset < value.length ? Arrays.copyOfRange(value, offset, value.length) : new byte[0]);
        }

        @Override
        public void onCharacteristicWriteRequest(BluetoothDevice device, int requestId, BluetoothGattCharacteristic characteristic,
                                                 boolean preparedWrite, boolean responseNeeded, int offset, byte[] value) {
            if (!WIFI_CONNECT.equals(characteristic.getUuid())) {
                respond(device, requestId, BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED, null);
                return;
            }
            if (preparedWrite) {
                prepared.write(value, 0, value.length);
                BluetoothGattServer server = gattServer;
                if (server != null) {
                    server.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, offset, value);
                }
                return;
            }
            joinRequestedNetwork(device, requestId, value);
        }

        /** Joins the network of a Wi-Fi request (JSON) and answers with its network id. */
        private void joinRequestedNetwork(BluetoothDevice device, int requestId, byte[] value) {
            try {
                JSONObject request = new JSONObject(new String(value, StandardCharsets.UTF_8));
                bleConnectWifi(request.getString("ssid"), request.optInt("encryptionType", ENCRYPTION_WPA), request.optString("key"),
                        request.optString("user"), request.optString("username"),
                        networkId -> respond(device, requestId, BluetoothGatt.GATT_SUCCESS, String.valueOf(networkId).getBytes(StandardCharsets.UTF_8)));
            } catch (JSONException e) {
                Log.w(TAG, e, "bad Wi-Fi request");
                respond(device, requestId, BluetoothGatt.GATT_FAILURE, null);
            }
        }
    };

    private void respond(BluetoothDevice device, int requestId, int status, byte[] value) {
        BluetoothGattServer server = gattServer;
        if (server != null) {
            server.sendResponse(device, requestId, status, 0, value);
        }
    }

    private static WifiManager wifi() {
        return (WifiManager) SlitteApp.Companion.getAppContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    private static List<String> ssids() {
        List<String> ssids = new ArrayList<>();
        for (ScanResult result : wifi().getScanResults()) {
            ssids.add(result.SSID);
        }
        return ssids;
    }

    /** Opens the GATT server with the app's service; without a service UUID (no set-up key) nothing is opened. */
    public synchronized boolean initialize() {
        String uuid = SlitteApp.Companion.bleServiceUuid();
        if (uuid == null || gattServer != null) {
            return false;
        }
        Context context = SlitteApp.Companion.getAppContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        gattServer = manager == null ? null : manager.openGattServer(context, callback);
        if (gattServer == null) {
            Log.w(TAG, "GATT server not available");
            return false;
        }
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WIFI_SCAN,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ));
        service.addCharacteristic(new BluetoothGattCharacteristic(WIFI_CONNECT,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return gattServer.addService(service);
    }

    public synchronized void stopGattServer() {
        if (gattServer != null) {
            gattServer.close();
            gattServer = null;
        }
    }

    /** Scans for Wi-Fi networks; the callback gets the SSIDs once the scan is done. */
    public void bleWifiScan(final Callback<Object> callback) {
        final Context context = SlitteApp.Companion.getAppContext();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                context.unregisterReceiver(this);
                callback.callback(ssids());
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        wifi().startScan();
    }

    /** Adds and joins the network; the callback gets its network id, -1 when it failed. */
    public void bleConnectWifi(String ssid, int encryptionType, String key, String user, String username, Callback<Integer> callback) {
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        switch (encryptionType) {
            case ENCRYPTION_NONE:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case ENCRYPTION_WEP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.wepKeys[0] = "\"" + key + "\"";
                break;
            case ENCRYPTION_EAP:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
                config.enterpriseConfig.setEapMethod(WifiEnterpriseConfig.Eap.PEAP);
                config.enterpriseConfig.setIdentity(user);
                config.enterpriseConfig.setAnonymousIdentity(username);
                config.enterpriseConfig.setPassword(key);
                break;
            default:
                config.preSharedKey = "\"" + key + "\"";
        }
        WifiManager wifi = wifi();
        int networkId = wifi.addNetwork(config);
        callback.callback(networkId != -1 && wifi.enableNetwork(networkId, true) ? networkId : -1);
    }
}
