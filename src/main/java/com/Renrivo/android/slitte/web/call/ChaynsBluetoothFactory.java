/*
 * Bridges bluetooth requests from a web view to the app's bluetooth manager, its permission
 * helpers and the activity that hosts the view. Many requests first pass through a
 * prominent-disclosure bluetooth permission prompt. They then register a result listener on the
 * web view under a ChaynsWebViewCallback key, and only then start the operation, so results
 * arriving later reach the caller's callback. Some BLE calls also require location permission. BLE
 * wifi, server and LAN calls go to WebActivity or SlitteActivity, whichever hosts the view; if it
 * is neither, nothing runs and the callback is not invoked.
 */
package com.Renrivo.android.slitte.web.call;

import com.Renrivo.android.bluetooth.models.Device;
import com.Renrivo.android.chayns.calls.action.general.BleServerCall;
import com.Renrivo.android.chayns.calls.action.general.BleWifiConnectCall;
import com.Renrivo.android.chayns.calls.action.general.FindBleAirdentifyCall;
import com.Renrivo.android.chayns.calls.action.general.GetBleDevicesCall;
import com.Renrivo.android.chayns.calls.action.general.SetLanConfigOnBlePeripheralCall;
import com.Renrivo.android.chayns.calls.data.Ble;
import com.Renrivo.android.chayns.calls.data.BleServerResponse;
import com.Renrivo.android.chayns.calls.data.BluetoothDevice;
import com.Renrivo.android.chayns.calls.data.BluetoothEnabledCallResponse;
import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.chayns.calls.factories.BluetoothFactory;
import com.Renrivo.android.slitte.SlitteActivity;
import com.Renrivo.android.slitte.WebActivity;
import com.Renrivo.android.slitte.manager.BluetoothManager;
import com.Renrivo.android.slitte.manager.PermissionManager;
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil;
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback;
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback;
import com.Renrivo.android.slitte.web.IChaynsWebView;

public class ChaynsBluetoothFactory implements BluetoothFactory {
    private String TAG = "ChaynsBluetoothFactory";

    public static int BLE_QR_SCAN = 44817;

    /**
     * Supplies the activity used for permission prompts and dispatch, and keeps the listeners that
     * carry asynchronous results back to callers.
     */
    IChaynsWebView webView;
    /**
     * Holds the callback of the most recent pair or unpair request; each such method overwrites it
     * before handing it to BluetoothManager.
     */
    private Callback<Boolean> pairCallback;

    public ChaynsBluetoothFactory(IChaynsWebView slitteWebView) {
        webView = slitteWebView;
    }

    @Override
    public boolean isBluetoothEnabled() {
        return BluetoothManager.getInstance().isBluetoothEnabled();
    }

    @Override
    public void connectBluetoothDevice(final String deviceName, final String deviceAddress, String pin, final Callback<Boolean> callback) {
        // Registration and connect run only once the disclosure flow invokes the lambda. The
        // caller's callback is both wrapped in the BLUETOOTH_CONNECT listener and passed straight
        // to BluetoothManager, so it can be called through either path.
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean connected) {
                    callback.callback(connected);
                }
            });
            BluetoothManager.getInstance().connect(deviceName, deviceAddress, pin, callback);
        });
    }

    @Override
    public void disconnectBluetoothDevice(Callback<Boolean> callback) {
        BluetoothManager.getInstance().disconnectFromDevice(callback);
    }

    @Override
    public void getConnectedBluetoothDevice(Callback<Object> callback) {

    }

    @Override
    public void scanForBluetoothDevices(final Callback<Object> bluetoothScanEventCallback) {
        // There are two gates in order: the bluetooth disclosure, then location permission. If
        // location is denied, no listener is set, the scan is not enabled and the callback is
        // never called.
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean granted) {
                if (granted) {
                    webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, new IValueCallback<Object>() {
                        @Override
                        public void callback(Object deviceFound) {
                            // A Device is copied into a BluetoothDevice data object with its name,
                            // MAC address, UUIDs, type and paired and connected flags. Any other
                            // event object is forwarded unchanged.
                            if (deviceFound instanceof Device) {
                                Device d = (Device) deviceFound;
                                bluetoothScanEventCallback.callback(new BluetoothDevice(d.getName(), d.getMacAddress(), d.getUUIDS(), d.getType(), d.isPaired(), d.isConnected()));
                            } else {
                                bluetoothScanEventCallback.callback(deviceFound);
                            }
                        }
                    });
                    // The listener is set before scanning starts. The scan stays on until
                    // stopBluetoothScan passes false to the web view.
                    webView.enableBluetoothScan(true);
                }
            }
        }));
    }

    @Override
    public void pairBluetoothDevice(String deviceAddress, final Callback<Boolean> callback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            // Stored callback and listener are set only after the prompt succeeds, so a pair
            // request that is never confirmed leaves the previous pairCallback in place.
            pairCallback = callback;

            webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean connected) {
                    callback.callback(connected);
                }
            });

            BluetoothManager.getInstance().pair(deviceAddress, pairCallback);
        });
    }

    @Override
    public void unpairAllBluetoothDevices(final Callback<Boolean> callback) {
        // Unlike pairing, this path and unpairBluetoothDevice skip the disclosure prompt and run
        // immediately.
        pairCallback = callback;

        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean connected) {
                callback.callback(connected);
            }
        });

        BluetoothManager.getInstance().unpairAll(pairCallback);
    }

    @Override
    public void unpairBluetoothDevice(String deviceAddress, final Callback<Boolean> callback) {
        pairCallback = callback;

        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_CONNECT, new IValueCallback<Boolean>() {
            @Override
            public void callback(Boolean connected) {
                callback.callback(connected);
            }
        });

        BluetoothManager.getInstance().unpair(deviceAddress, pairCallback);
    }

    @Override
    public void startBluetoothConnectionListener(boolean enable, final Callback<Object> callback) {

    }

    @Override
    public void stopBluetoothScan() {
        // Turns off the scan that scanForBluetoothDevices enabled through the same web view
        // switch.
        webView.enableBluetoothScan(false);
    }

    @Override
    public void writeToBluetoothDevice(String data, final Callback<Object> writeToBluetoothCallback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_WRITE, new IValueCallback<Object>() {
                @Override
                public void callback(Object o) {
                    writeToBluetoothCallback.callback(o);
                }
            });

            // The write returns nothing here. Any outcome reaches the caller only through the
            // BLUETOOTH_WRITE listener registered just above.
            BluetoothManager.getInstance().write(data);
        });
    }

    @Override
    public void enabledBluetooth(final Callback<Boolean> callback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            webView.setCallback(ChaynsWebViewCallback.BLUETOOTH_ENABLED, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean enabled) {
                    callback.callback(enabled);
                }
            });

            // The enable request goes through the activity. The caller learns the resulting state
            // from the BLUETOOTH_ENABLED listener, not from this call.
            BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
        });
    }

    @Override
    public void bleScanDevices(boolean onlySlitte, String filter, final Callback<Integer> bleCallback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            // If bluetooth is off, enabling is only requested and not awaited, so the location
            // check below starts right away whether or not the adapter has come up.
            if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
            }

            PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean granted) {
                    if (granted) {
                        // The BLE server is started on the SlitteActivity singleton, not on the
                        // web view's activity. Scan status values go straight to bleCallback.
                        SlitteActivity.getInstance().startBleServer(onlySlitte, filter, bleCallback);
                    } else {
                        // A denied location permission is reported as the integer value of
                        // NO_LOCATION_PERMISSION rather than through an exception.
                        bleCallback.callback(Ble.BleStatus.NO_LOCATION_PERMISSION.getValue());
                    }
                }
            });
        });
    }

    @Override
    public boolean bleIdentifierAdvertised(Boolean advertised) {
        // Always reports false, whatever the argument.
        return false;
    }

    @Override
    public void bleWifiScan(String onlySlitte, Callback<Object> bleWifiScanResultCallback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            // Dispatch depends on the concrete activity type. Each host class has its own
            // bleWifiScan, and results go straight to the caller's callback without a web view
            // listener.
            if (webView.getActivity() instanceof WebActivity) {
                ((WebActivity) webView.getActivity()).bleWifiScan(onlySlitte, bleWifiScanResultCallback);
            } else if (webView.getActivity() instanceof SlitteActivity) {
                ((SlitteActivity) webView.getActivity()).bleWifiScan(onlySlitte, bleWifiScanResultCallback);
            }
        });
    }

    @Override
    public void bleConnectWifi(String ssid, String password, int authorizationType, String identifier, String signature, String bleAdvertiseId, Callback<BleWifiConnectCall.BleConnectWifiCallResponse> bleConnectWifiResultCallback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            // The same host-type dispatch as the wifi scan. All credentials and identifiers are
            // passed through untouched.
            if (webView.getActivity() instanceof WebActivity) {
                ((WebActivity) webView.getActivity()).bleConnectWifi(ssid, password, authorizationType, identifier, signature, bleAdvertiseId, bleConnectWifiResultCallback);
            } else if (webView.getActivity() instanceof SlitteActivity) {
                ((SlitteActivity) webView.getActivity()).bleConnectWifi(ssid, password, authorizationType, identifier, signature, bleAdvertiseId, bleConnectWifiResultCallback);
            }
        });
    }

    @Override
    public void bleServer(boolean enable, final Callback<Object> bleServerResultCallback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> {
            // The same sequence as bleScanDevices: request enabling without waiting, then check
            // location permission.
            if (!BluetoothManager.getInstance().isBluetoothEnabled()) {
                BluetoothManager.getInstance().enableBluetooth(webView.getActivity());
            }

            PermissionManager.checkPermission(webView.getActivity(), PermissionManager.PERMISSIONS.LOCATION, new IValueCallback<Boolean>() {
                @Override
                public void callback(Boolean granted) {
                    if (granted) {
                        if (webView.getActivity() instanceof WebActivity) {
                            ((WebActivity) webView.getActivity()).bleServer(enable, bleServerResultCallback);
                        } else if (webView.getActivity() instanceof SlitteActivity) {
                            ((SlitteActivity) webView.getActivity()).bleServer(enable, bleServerResultCallback);
                        }
                    } else {
                        // When location is denied the caller still gets a response: a fresh
                        // BleServerResponse whose status is STOPPED.
                        final BleServerResponse serverResponse = new BleServerResponse();
                        serverResponse.setBleStatus(BleServerCall.BleServerStatus.STOPPED.getValue());
                        bleServerResultCallback.callback(serverResponse);
                    }
                }
            });
        });
    }

    @Override
    public void stopBleWifiScan() {

    }

    @Override
    public void startBlePersonSearch(final boolean scan, final Integer timeout,
                                     final Callback<FindBleAirdentifyCall.FindBleDevicesRetValue> callback,
                                     final String pk) {
        // runOnUiThread runs the search at once if already on the UI thread and otherwise posts it
        // there. Note that the web view method takes the callback before the timeout.
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.startBlePersonSearch(scan, callback, timeout, pk);
            }
        }));
    }

    @Override
    public void getBleDevices(final Integer status, final Callback<GetBleDevicesCall.GetBleDevicesRetValue> callback) {
        ProminentDisclosureUtil.INSTANCE.requestBluetoothPermission(webView.getActivity(), () -> webView.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The web view method takes its arguments in reverse order: callback first, then
                // status.
                webView.getBleDevices(callback, status);
            }
        }));
    }

    @Override
    public void isBluetoothEnabled(int bluetoothStatusType, final boolean ignoreIntent, boolean ignoreCache, Callback<BluetoothEnabledCallResponse> bluetoothStateCallback) {
        // This overload skips the disclosure prompt and delegates the status check, intent and
        // cache flags to BluetoothManager, which answers through bluetoothStateCallback.
        BluetoothManager.getInstance().checkBluetoothStatus(bluetoothStatusType, ignoreIntent, ignoreCache, bluetoothStateCallback);
    }

    @Override
    public void setLanConfigOnBlePeripheral(String deviceName, boolean useDhcp, String lanIp, String subnet, String gateway, String dns, Callback<SetLanConfigOnBlePeripheralCall.SetLanConfigOnBlePeripheralResponse> callback) {
        // Unlike the other host-dispatched BLE calls, there is no permission prompt here. The LAN
        // settings, including the DHCP flag, are forwarded as given.
        if (webView.getActivity() instanceof WebActivity) {
            ((WebActivity) webView.getActivity()).bleSetLanConfig(deviceName, useDhcp, lanIp, subnet, gateway, dns, callback);
        } else if (webView.getActivity() instanceof SlitteActivity) {
            ((SlitteActivity) webView.getActivity()).bleSetLanConfig(deviceName, useDhcp, lanIp, subnet, gateway, dns, callback);
        }
    }
}
