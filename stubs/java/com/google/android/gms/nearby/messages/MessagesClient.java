// Stand-in for Google Nearby Messages (play-services-nearby, not served by the registry). A subscription scans
// with the device's BLE scanner and hands on each Eddystone-UID beacon it hears as a message of Nearby's reserved
// type: found once, then its signal and distance with each sighting, and lost when unheard for LOST_AFTER_MS.
// No Nearby server is involved, so beacon attachments and device-to-device messages are not delivered.
package com.google.android.gms.nearby.messages;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.SystemClock;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class MessagesClient {
    public static final long LOST_AFTER_MS = 10_000;
    private static final ParcelUuid EDDYSTONE = ParcelUuid.fromString("0000feaa-0000-1000-8000-00805f9b34fb");
    private static final Map<MessageListener, Subscription> subscriptions = new HashMap<>();
    private final Context context;

    public MessagesClient(Context context) {
        this.context = context.getApplicationContext();
    }

    public Task<Void> subscribe(MessageListener listener, SubscribeOptions options) {
        BluetoothManager manager = context.getSystemService(BluetoothManager.class);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        BluetoothLeScanner scanner = adapter == null || !adapter.isEnabled() ? null : adapter.getBluetoothLeScanner();
        if (scanner == null) return Tasks.forException(new IllegalStateException("Bluetooth is off"));
        unsubscribe(listener);
        Subscription subscription = new Subscription(scanner, listener);
        synchronized (subscriptions) {
            subscriptions.put(listener, subscription);
        }
        // Eddystone frames whose type nibble is 0 (UID)
        ScanFilter uidFrames = new ScanFilter.Builder()
                .setServiceData(EDDYSTONE, new byte[]{0}, new byte[]{(byte) 0xF0}).build();
        scanner.startScan(Collections.singletonList(uidFrames),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), subscription);
        subscription.handler.postDelayed(subscription, LOST_AFTER_MS / 2);
        return Tasks.forResult(null);
    }

    public Task<Void> unsubscribe(MessageListener listener) {
        Subscription subscription;
        synchronized (subscriptions) {
            subscription = subscriptions.remove(listener);
        }
        if (subscription != null) {
            subscription.handler.removeCallbacks(subscription);
            subscription.scanner.stopScan(subscription);
        }
        return Tasks.forResult(null);
    }

    /** Scan results and the lost check both arrive on the main thread. */
    private static final class Subscription extends ScanCallback implements Runnable {
        final BluetoothLeScanner scanner;
        final MessageListener listener;
        final Handler handler = new Handler(Looper.getMainLooper());
        final Map<String, Message> heard = new HashMap<>();
        final Map<String, Long> lastHeard = new HashMap<>();

        Subscription(BluetoothLeScanner scanner, MessageListener listener) {
            this.scanner = scanner;
            this.listener = listener;
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            byte[] frame = result.getScanRecord() == null ? null : result.getScanRecord().getServiceData(EDDYSTONE);
            if (frame == null || frame.length < 18) return;
            // frame: type, TX power at 0 m, 10 bytes namespace, 6 bytes instance
            Message message = new Message(Arrays.copyOfRange(frame, 2, 18),
                    Message.MESSAGE_NAMESPACE_RESERVED, Message.MESSAGE_TYPE_EDDYSTONE_UID);
            String key = Arrays.toString(message.getContent());
            lastHeard.put(key, SystemClock.elapsedRealtime());
            if (heard.put(key, message) == null) listener.onFound(message);
            listener.onBleSignalChanged(message, new BleSignal(result.getRssi(), frame[1]));
            // free-space path loss, about 41 dB from 0 m to 1 m
            listener.onDistanceChanged(message, new Distance(Math.pow(10, (frame[1] - 41 - result.getRssi()) / 20.0)));
        }

        /** Reports the beacons unheard for LOST_AFTER_MS as lost. */
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            Iterator<Map.Entry<String, Long>> entries = lastHeard.entrySet().iterator();
            while (entries.hasNext()) {
                Map.Entry<String, Long> entry = entries.next();
                if (now - entry.getValue() < LOST_AFTER_MS) continue;
                entries.remove();
                listener.onLost(heard.remove(entry.getKey()));
            }
            handler.postDelayed(this, LOST_AFTER_MS / 2);
        }
    }
}
