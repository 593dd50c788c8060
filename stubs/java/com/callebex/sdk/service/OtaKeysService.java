// Stand-in for the car-key vendor SDK's key service (com.callebex.sdk, served by no registry): the Android service
// the app binds (LocalBinder.getService()), with the members the app calls.
// - Its server is a host, kept in memory here: keys by id (all keys of this device) and the session. A session opens for the device token the tenant's backend issues for this device's current access device
//   token, "device:" + accessDeviceToken (the rule stubs/server CarSharingHost follows); others are refused.
// - A vehicle is a device: its box has doors and engine, is found and connects while the used key is enabled and
//   valid, and answers BLE commands by changing its state and reporting its data.
// Answers are posted to the main looper, as the SDK's network and BLE answers arrive later.
package com.callebex.sdk.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.callebex.sdk.OtaNotificationInterface;
import com.callebex.sdk.service.api.callback.ApiCallback;
import com.callebex.sdk.service.api.callback.AuthenticateCallback;
import com.callebex.sdk.service.api.callback.CreateKeyCallback;
import com.callebex.sdk.service.api.callback.EnableKeyCallback;
import com.callebex.sdk.service.api.callback.EndKeyCallback;
import com.callebex.sdk.service.api.callback.GetKeysCallback;
import com.callebex.sdk.service.api.callback.SyncVehicleDataCallback;
import com.callebex.sdk.service.api.callback.UpdateKeyCallback;
import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;
import com.callebex.sdk.service.ble.callback.BleCallback;
import com.callebex.sdk.service.ble.callback.BleConnectionCallback;
import com.callebex.sdk.service.ble.callback.BleDisableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleDisconnectionCallback;
import com.callebex.sdk.service.ble.callback.BleEnableEngineCallback;
import com.callebex.sdk.service.ble.callback.BleListener;
import com.callebex.sdk.service.ble.callback.BleLockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleScanCallback;
import com.callebex.sdk.service.ble.callback.BleUnlockDoorsCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFiveCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionFourCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionOneCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionSixCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionThreeCallback;
import com.callebex.sdk.service.ble.callback.BleUnnamedActionTwoCallback;
import com.callebex.sdk.service.ble.callback.BleVehicleDataCallback;
import com.callebex.sdk.service.ble.enumerator.BleError;
import com.callebex.sdk.service.ble.enumerator.BluetoothState;
import com.callebex.sdk.service.core.callback.SwitchToKeyCallback;
import com.callebex.sdk.service.object.request.OtaKeyRequest;
import com.callebex.sdk.service.object.request.OtaSessionRequest;
import com.callebex.sdk.service.object.response.OtaKey;
import com.callebex.sdk.service.object.response.OtaOperation;
import com.callebex.sdk.service.object.response.OtaState;
import com.callebex.sdk.service.object.response.OtaVehicle;
import com.callebex.sdk.service.object.response.OtaVehicleData;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

public class OtaKeysService extends Service {
    public static final String VERSION_NAME = "stand-in";
    private static final String TAG = "OtaKeysService";

    public interface LogListener {
        void onLog(int priority, String tag, String message, Throwable throwable);
    }

    private static volatile LogListener logListener;

    // the server: keys by id
    private static final Map<Long, OtaKey> serverKeys = new ConcurrentHashMap<>();
    private static final AtomicLong nextKeyId = new AtomicLong(1);
    // the vehicles' boxes by vehicle id: {doorsLocked, engineEnabled}
    private static final Map<Long, boolean[]> boxes = new ConcurrentHashMap<>();

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<Integer, BleListener> bleListeners = new ConcurrentHashMap<>();
    private final Map<Long, OtaKey> localKeys = new LinkedHashMap<>();
    private String accessDeviceToken;
    private String session;
    private volatile BluetoothState state = BluetoothState.DISCONNECTED;
    private Long connectedVehicle;

    public static void setLogListener(LogListener listener) {
        logListener = listener;
    }

    public class LocalBinder extends Binder {
        public OtaKeysService getService() {
            return OtaKeysService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    // ---- session ----

    public synchronized String getAccessDeviceToken(boolean requestNew) {
        if (requestNew || accessDeviceToken == null) {
            accessDeviceToken = UUID.randomUUID().toString();
        }
        return accessDeviceToken;
    }

    public boolean isAuthenticated() {
        return session != null;
    }

    public void openSession(OtaSessionRequest request, AuthenticateCallback callback) {
        String deviceToken = request.getDeviceToken();
        answer(() -> {
            if (accessDeviceToken == null || !("device:" + accessDeviceToken).equals(deviceToken)) {
                apiError(callback, HttpStatus.HTTP_UNAUTHORIZED, ApiCode.ERROR_INVALID_SESSION);
                return;
            }
            session = deviceToken;
            callback.onAuthenticated();
        });
    }

    /** Closes the session and forgets the local keys and the link; the keys stay on the server. */
    public synchronized void reset() {
        session = null;
        localKeys.clear();
        connectedVehicle = null;
        setState(BluetoothState.DISCONNECTED);
    }

    // ---- keys (server) ----

    public void createKey(OtaKeyRequest request, CreateKeyCallback callback) {
        answer(() -> {
            if (refused(callback)) return;
            if (request.getEndDate() == null || request.getVehicleId() <= 0
                    || (request.getBeginDate() != null && !request.getEndDate().isAfter(request.getBeginDate()))) {
                apiError(callback, HttpStatus.HTTP_BAD_REQUEST, ApiCode.ERROR_INVALID_REQUEST);
                return;
            }
            OtaVehicle vehicle = new OtaVehicle();
            vehicle.setOtaId(request.getVehicleId());
            vehicle.setOtaExtId(String.valueOf(request.getVehicleId()));
            OtaKey key = new OtaKey();
            key.setOtaId(nextKeyId.getAndIncrement());
            key.setExtId(request.getExtId());
            key.setBeginDate(request.getBeginDate() != null ? request.getBeginDate() : org.joda.time.DateTime.now());
            key.setEndDate(request.getEndDate());
            key.setVehicle(vehicle);
            serverKeys.put(key.getOtaId(), key);
            store(key, request.isEnableNow());
            callback.onCreateKey(key);
        });
    }

    public void updateKey(OtaKeyRequest request, UpdateKeyCallback callback) {
        answer(() -> {
            OtaKey key = known(request, callback);
            if (key == null) return;
            key.setBeginDate(request.getBeginDate());
            key.setEndDate(request.getEndDate());
            store(key, request.isEnableNow() || key.isEnabled());
            callback.onUpdateKey(key);
        });
    }

    public void enableKey(OtaKeyRequest request, EnableKeyCallback callback) {
        answer(() -> {
            OtaKey key = known(request, callback);
            if (key == null) return;
            store(key, true);
            callback.onEnableKey(key);
        });
    }

    public void endKey(OtaKeyRequest request, EndKeyCallback callback) {
        answer(() -> {
            OtaKey key = known(request, callback);
            if (key == null) return;
            serverKeys.remove(key.getOtaId());
            synchronized (this) {
                localKeys.remove(key.getOtaId());
                if (key.isUsed() && connectedVehicle != null) {
                    connectedVehicle = null;
                    setState(BluetoothState.DISCONNECTED);
                }
            }
            key.setIsEnabled(false);
            key.setIsUsed(false);
            callback.onEndKey(key);
        });
    }

    public void getKeys(GetKeysCallback callback) {
        answer(() -> {
            if (refused(callback)) return;
            synchronized (this) {
                localKeys.clear();
                for (OtaKey key : serverKeys.values()) localKeys.put(key.getOtaId(), key);
            }
            callback.onGetKeys(getLocalKeys());
        });
    }

    public synchronized List<OtaKey> getLocalKeys() {
        return new ArrayList<>(localKeys.values());
    }

    public synchronized OtaKey getUsedKey() {
        for (OtaKey key : localKeys.values()) if (key.isUsed()) return key;
        return null;
    }

    public void switchToKey(OtaKey otaKey, SwitchToKeyCallback callback) {
        answer(() -> {
            synchronized (this) {
                for (OtaKey key : localKeys.values()) key.setIsUsed(key.getOtaId().equals(otaKey.getOtaId()));
            }
            callback.onKeySwitched(localKeys.get(otaKey.getOtaId()));
        });
    }

    public void syncVehicleData(SyncVehicleDataCallback callback) {
        answer(() -> {
            if (refused(callback)) return;
            if (connectedVehicle == null) {
                apiError(callback, HttpStatus.HTTP_NOT_FOUND, ApiCode.ERROR_INVALID_REQUEST);
                return;
            }
            callback.onVehicleDataSync();
        });
    }

    private boolean refused(ApiCallback callback) {
        if (session != null) return false;
        apiError(callback, HttpStatus.HTTP_UNAUTHORIZED, ApiCode.ERROR_INVALID_SESSION);
        return true;
    }

    private OtaKey known(OtaKeyRequest request, ApiCallback callback) {
        if (refused(callback)) return null;
        OtaKey key = serverKeys.get(request.getKeyId());
        if (key == null) apiError(callback, HttpStatus.HTTP_NOT_FOUND, ApiCode.ERROR_KEY_NOT_FOUND);
        return key;
    }

    /** Keeps the key locally; an enabled key becomes the used one when none is. */
    private synchronized void store(OtaKey key, boolean enabled) {
        key.setIsEnabled(enabled);
        localKeys.put(key.getOtaId(), key);
        if (enabled && getUsedKey() == null) key.setIsUsed(true);
    }

    // ---- BLE (the vehicle's box) ----

    public boolean registerBleEvents(int id, BleListener listener) {
        bleListeners.put(id, listener);
        return true;
    }

    public boolean unregisterBleEvent(int id) {
        return bleListeners.remove(id) != null;
    }

    public BluetoothState getBluetoothState() {
        return state;
    }

    public void scan(BleScanCallback callback) {
        setState(BluetoothState.SCANNING);
        answer(() -> {
            if (state != BluetoothState.SCANNING) return; // stopped meanwhile
            setState(BluetoothState.DISCONNECTED);
            if (validUsedKey() == null) {
                bleError(callback, BleError.DEVICE_NOT_FOUND);
            } else {
                callback.onDeviceFound();
            }
        });
    }

    public void stopScanning() {
        if (state == BluetoothState.SCANNING) setState(BluetoothState.DISCONNECTED);
    }

    public void connect(boolean showNotificationIcon, BleConnectionCallback callback) {
        setState(BluetoothState.CONNECTING);
        answer(() -> {
            OtaKey key = validUsedKey();
            if (key == null) {
                setState(BluetoothState.DISCONNECTED);
                bleError(callback, BleError.DEVICE_NOT_FOUND);
                return;
            }
            if (showNotificationIcon) {
                startForeground(1, ((OtaNotificationInterface) getApplicationContext()).getNotification());
            }
            connectedVehicle = key.getVehicle().getOtaId();
            boxes.putIfAbsent(connectedVehicle, new boolean[]{true, false});
            setState(BluetoothState.CONNECTED);
            callback.onConnected();
        });
    }

    public void disconnect(BleDisconnectionCallback callback) {
        setState(BluetoothState.DISCONNECTING);
        answer(() -> {
            stopForeground(true);
            connectedVehicle = null;
            setState(BluetoothState.DISCONNECTED);
            callback.onDisconnected();
        });
    }

    public void unlockDoors(boolean fromActivationCode, boolean enableEngine, BleUnlockDoorsCallback callback) {
        command(callback, OtaOperation.UNLOCK_DOORS, callback::onUnlockingDoors, box -> {
            box[0] = false;
            box[1] = enableEngine;
        }, () -> callback.onUnlockPerformed(true));
    }

    public void lockDoors(boolean fromActivationCode, BleLockDoorsCallback callback) {
        command(callback, OtaOperation.LOCK_DOORS, callback::onLockingDoors, box -> box[0] = true, () -> callback.onLockPerformed(true));
    }

    public void enableEngine(boolean fromActivationCode, BleEnableEngineCallback callback) {
        command(callback, OtaOperation.ENABLE_ENGINE, null, box -> box[1] = true, callback::onEnableEngine);
    }

    public void disableEngine(boolean fromActivationCode, BleDisableEngineCallback callback) {
        command(callback, OtaOperation.DISABLE_ENGINE, null, box -> box[1] = false, callback::onDisableEngine);
    }

    public void getVehicleData(BleVehicleDataCallback callback) {
        command(callback, OtaOperation.VEHICLE_DATA, null, box -> {
        }, null);
    }

    public void unnamedActionOne(boolean fromActivationCode, BleUnnamedActionOneCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_ONE, null, box -> {
        }, callback::onUnnamedActionOne);
    }

    public void unnamedActionTwo(boolean fromActivationCode, BleUnnamedActionTwoCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_TWO, null, box -> {
        }, callback::onUnnamedActionTwo);
    }

    public void unnamedActionThree(boolean fromActivationCode, BleUnnamedActionThreeCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_THREE, null, box -> {
        }, callback::onUnnamedActionThree);
    }

    public void unnamedActionFour(boolean fromActivationCode, BleUnnamedActionFourCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_FOUR, null, box -> {
        }, callback::onUnnamedActionFour);
    }

    public void unnamedActionFive(boolean fromActivationCode, BleUnnamedActionFiveCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_FIVE, null, box -> {
        }, callback::onUnnamedActionFive);
    }

    public void unnamedActionSix(boolean fromActivationCode, BleUnnamedActionSixCallback callback) {
        command(callback, OtaOperation.UNNAMED_ACTION_SIX, null, box -> {
        }, callback::onUnnamedActionSix);
    }

    /** The box takes a command only over a link made with a key that is still valid. */
    private void command(BleVehicleDataCallback callback, OtaOperation operation, Runnable started, Consumer<boolean[]> change, Runnable performed) {
        answer(() -> {
            OtaKey key = validUsedKey();
            Long vehicle = connectedVehicle;
            if (state != BluetoothState.CONNECTED || vehicle == null || key == null || !vehicle.equals(key.getVehicle().getOtaId())) {
                bleError(callback, BleError.NOT_CONNECTED);
                return;
            }
            if (started != null) started.run();
            boolean[] box = boxes.get(vehicle);
            change.accept(box);
            callback.onVehicleDataUpdated(new OtaVehicleData(vehicle, box[0], box[1]));
            if (performed != null) performed.run();
            for (BleListener listener : bleListeners.values()) listener.onActionPerformed(operation, OtaState.SUCCESS);
        });
    }

    private OtaKey validUsedKey() {
        OtaKey key = getUsedKey();
        return key != null && key.isEnabled() && key.getVehicle() != null
                && !key.getBeginDate().isAfterNow() && key.getEndDate().isAfterNow() ? key : null;
    }

    private void setState(BluetoothState newState) {
        BluetoothState previous = state;
        state = newState;
        if (previous != newState) {
            for (BleListener listener : bleListeners.values()) listener.onBluetoothStateChanged(newState, previous);
        }
    }

    // ---- answers ----

    private void answer(Runnable answer) {
        handler.post(answer);
    }

    private static void apiError(ApiCallback callback, HttpStatus status, ApiCode code) {
        log("api error " + status + " " + code);
        callback.onApiError(status, code);
    }

    private static void bleError(BleCallback callback, BleError error) {
        log("ble error " + error);
        callback.onBleError(error);
    }

    private static void log(String message) {
        Log.e(TAG, message);
        LogListener listener = logListener;
        if (listener != null) listener.onLog(Log.ERROR, TAG, message, null);
    }
}
