/*
 * Foreground service that runs a BLE GATT server and advertises it. A start command posts a
 * notification and promotes the service to the foreground. A worker thread then initializes the
 * server, waits one second and starts advertising, also setting a flag in SingletonServiceManager.
 * Bound clients reach the instance through LocalBinder to republish the server or forward Wi-Fi
 * scan and connect requests to BLEServer. onDestroy marks the service destroyed, clears the flag
 * and stops server and advertising under the same lock that guards starting advertising, so a late
 * worker thread cannot restart advertising.
 */
package com.Renrivo.android.slitte.ble;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.Renrivo.android.chayns.calls.data.Callback;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.service.SingletonServiceManager;

public class AutostartBleServerService extends Service {

    private static final String TAG = "AutostartBleServerService";
    private static final String CHANNEL_ID = "ble_server_channel_id";

    // Binder given to clients
    IBinder mBinder = new LocalBinder();

    /**
     * Owned by this service: initialized on a worker thread by onStartCommand and publishServer,
     * stopped in onDestroy.
     */
    public BLEServer bleGattService = new BLEServer();

    private BLEAdvertiser bleAdvertiser = new BLEAdvertiser();

    /**
     * Set once in onDestroy and never reset; read inside the synchronized start method so no
     * advertising begins after destruction.
     */
    private volatile boolean mDestroyed = false;


    @Override
    public IBinder onBind(Intent intent) {
        // Return our Binder instance
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        showNotification();

        // Initialization and the one-second pause run off the main thread, on which Android calls
        // onStartCommand.
        Thread th = new Thread() {
            public void run() {
                bleGattService.initialize();

                SlitteApp.Companion.sleep(1000);

                startAdvertisingUnlessDestroyed();
            }
        };
        th.start();

        // The system does not recreate this service on its own after killing it; only a new start
        // request brings it back.
        return START_NOT_STICKY;
    }

    /**
     * Same init-pause-advertise sequence as onStartCommand, but without the notification, for
     * bound clients.
     */
    public void publishServer()
    {
        Thread th = new Thread() {
            public void run() {
                bleGattService.initialize();

                SlitteApp.Companion.sleep(1000);

                startAdvertisingUnlessDestroyed();
            }
        };
        th.start();
    }

    /** Starts advertising and sets the flag, unless onDestroy ran meanwhile. */
    private synchronized void startAdvertisingUnlessDestroyed() {
        if (mDestroyed) {
            return;
        }
        bleAdvertiser.startAdvertising();

        // The flag is set after the call regardless of the boolean startAdvertising returns.
        SingletonServiceManager.INSTANCE.setAutostartBleServerService(true);
    }

    public void disconnectAll()
    {

    }

    @Override
    public void onDestroy() {
        synchronized (this) {
            // Set first, inside the lock, so any worker thread still in its pause skips
            // advertising.
            mDestroyed = true;
            SingletonServiceManager.INSTANCE.setAutostartBleServerService(false);
            bleGattService.stopGattServer();
            bleAdvertiser.stopAdvertising();
        }
        // Passing true also removes the notification posted in showNotification.
        stopForeground(true);
        super.onDestroy();
    }


    private void showNotification() {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Android 8+ posts no notification without a channel.
        mNotificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Nearby Service", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("Nearby Service")
                .setSmallIcon(R.drawable.ic_launcher)
                .build();

        mNotificationManager.notify(2, notification);
        // Same id as the notify call, so the foreground notification replaces the one just posted
        // instead of adding a second.
        startForeground(2, notification);
    }

    /**
     * Class used for the client Binder.  Because we know this service always
     * runs in the same process as its clients, we don't need to deal with IPC.
     */
    public class LocalBinder extends Binder {
        /**
         * Gives a bound client this service object; it can then call publishServer, bleWifiScan
         * and bleConnectWifi directly.
         */
        public AutostartBleServerService getServerInstance() {
            // Return this instance of LocalService so clients can call public methods
            return AutostartBleServerService.this;
        }
    }

    public void bleWifiScan(final Callback<Object> a_callback)
    {
        bleGattService.bleWifiScan(a_callback);
    }

    public void bleConnectWifi(String SSID, int encryption_type,
                               String encryption_key, String encryption_user,
                               String sUsername, final Callback<Integer> a_callback)
    {
        // Pure pass-through; the outcome reaches the caller only through the callback.
        bleGattService.bleConnectWifi(SSID, encryption_type,
                encryption_key, encryption_user,
                sUsername, a_callback            );
    }
}
