/*
 * Keeps connectable BLE advertising of the app's service UUID alive using a runnable on the main
 * looper that rechecks every five seconds. startAdvertising builds the settings and data, bumps an
 * execution id and posts the runnable. Each pass exits if a newer loop exists, stops if a stop was
 * requested, and otherwise makes sure Bluetooth is on and an advertiser handle exists. It then
 * starts advertising when the flag is clear and reschedules itself. A start failure clears the
 * flag so the next pass retries. stopAdvertising stops at once and asks the loop to end on its
 * next pass.
 */
package com.Renrivo.android.slitte.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.Renrivo.android.slitte.SlitteApp;
import com.renrivo.javaLogger.Log;
import com.renrivo.loggerInterface.LogData;

import java.util.UUID;

public class BLEAdvertiser {

    private String TAG = BLEAdvertiser.class.getName();
    /**
     * Set true just before a start call; cleared by a start failure, by the loop's stop branch or
     * when enableBluetooth turns Bluetooth on. While true, startAdvertising refuses new calls.
     */
    private boolean isAdvertising;
    /**
     * Set by stopAdvertising, cleared by startAdvertising, and read by the loop on each pass.
     */
    private boolean doStopAdvertising;
    private AdvertiseCallback mAdvertiseCallback;

    private AdvertiseSettings settings;
    private AdvertiseData data;

    private long lastHeartBeatSend;

    private BluetoothAdapter btAdapter;

    private BluetoothLeAdvertiser mBluetoothLeAdvertiser;

    /**
     * Loop period: 5 * 1000 = 5000 ms between passes.
     */
    private final int millisPauseCheckAdvertising = 1000 * 5;
    /**
     * Incremented by each accepted startAdvertising; a runnable keeps running only while its
     * captured id equals this value.
     */
    private int executionIdCount;

    /**
     * Main looper, so all passes and their field updates run one after another on the main thread.
     */
    private Handler repeatingBLEAdvertiserHandler;

    public BLEAdvertiser()
    {
        mAdvertiseCallback = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                Log.v(TAG, "LE Advertise Started.");
            }

            @Override
            public void onStartFailure(int errorCode) {
                Log.w(TAG, "LE Advertise Failed", new LogData().add("errorCode", errorCode));
                // Clearing the flag lets the next pass, at most five seconds later, try to start
                // again.
                isAdvertising = false;
            }
        };

        executionIdCount = 0;

        btAdapter = BluetoothAdapter.getDefaultAdapter();

        // These checks only log; construction continues even without advertisement support or with
        // Bluetooth off.
        if (btAdapter != null && !btAdapter.isMultipleAdvertisementSupported()) {
            Log.v(TAG, "LE Advertise not supported.");
        }

        if (btAdapter != null && !btAdapter.isEnabled()) {
            Log.v(TAG, "Bluetooth is not enabled.");
        }

        PackageManager pm = SlitteApp.Companion.getAppContext().getPackageManager();
        pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // Stays null when there is no adapter; the loop tries to obtain it again on each pass.
        mBluetoothLeAdvertiser = btAdapter != null ? btAdapter.getBluetoothLeAdvertiser() : null;  // this may fail on some devices
        repeatingBLEAdvertiserHandler = new Handler(Looper.getMainLooper());

        lastHeartBeatSend = 0;
        lastDisconnectAdvertising = System.currentTimeMillis();
    }

    private long lastDisconnectAdvertising;

    /**
     * If the adapter is off, requests enabling and drops the advertiser and flag, so later passes
     * fetch a new handle and restart advertising.
     */
    public void enableBluetooth()
    {
        if(btAdapter != null && !btAdapter.isEnabled())
        {
            btAdapter.enable();

            if(mBluetoothLeAdvertiser != null)
            {
                mBluetoothLeAdvertiser = null;
                isAdvertising = false;
            }
        }
    }

    public boolean startAdvertising()
    {
        // Returns false if already advertising or no UUID is configured; true only means the loop
        // was scheduled, since success of the start itself is reported to the callback.
        if(isAdvertising == true)
        {
            return false;
        }

        if(SlitteApp.Companion.bleServiceUuid() == null)
        {
            return false;
        }

        doStopAdvertising = false;

        // Most frequent advertising interval at the lowest transmit power, no time limit (0), and
        // connectable so centrals can reach the GATT server.
        settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setConnectable(true)
                .setTimeout(0)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_ULTRA_LOW)
                .build();

        // UUID.fromString throws IllegalArgumentException if the configured string is not a valid
        // UUID.
        ParcelUuid pUuid = new ParcelUuid(UUID.fromString(SlitteApp.Companion.bleServiceUuid()));

        data = new AdvertiseData.Builder()
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(true)
                .addServiceUuid(pUuid)
                .build();

        // Example: the first call captures id 1; its start fails, onStartFailure clears the flag,
        // and a second call is accepted with id 2; on its next pass runnable 1 sees 1 != 2 and
        // stops rescheduling.
        final int executionId = ++executionIdCount; // if there are multiple repeating runnables, only the runnable with the highest id will run!
        final long millisRepitition = millisPauseCheckAdvertising;

        final Runnable repeatingRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                if(executionId != executionIdCount)
                {
                    repeatingBLEAdvertiserHandler.removeCallbacks(this);
                    return;
                }

                // The flag is cleared here so a later startAdvertising is accepted again.
                if(doStopAdvertising == true)
                {
                    repeatingBLEAdvertiserHandler.removeCallbacks(this);
                    innerStopAdvertising();
                    isAdvertising = false;
                    return;
                }

                enableBluetooth();

                if(mBluetoothLeAdvertiser == null && btAdapter != null)
                {
                    mBluetoothLeAdvertiser = btAdapter.getBluetoothLeAdvertiser();
                }

                // The flag is set before the call; a failure reported to the callback clears it
                // again.
                if(isAdvertising == false && mBluetoothLeAdvertiser != null)
                {
                    isAdvertising = true;
                    try
                    {
                        mBluetoothLeAdvertiser.startAdvertising(settings, data, mAdvertiseCallback);
                    }
                    catch(Exception e)
                    {
                        // not important
                    }
                }

                if(System.currentTimeMillis() - lastHeartBeatSend > 60 * 1000)
                {
                    lastHeartBeatSend = System.currentTimeMillis();
                }

                // Reschedules itself, which keeps the loop alive until superseded or stopped.
                repeatingBLEAdvertiserHandler.postDelayed(this, millisRepitition);
            }
        };

        // Zero delay: the first pass runs as soon as the main thread is free.
        repeatingBLEAdvertiserHandler.postDelayed(repeatingRunnable, 0);

        return true;
    }


    /**
     * Stops advertising right away; the loop ends on its next pass and only then clears
     * isAdvertising, so until that pass startAdvertising returns false.
     */
    public void stopAdvertising()
    {
        innerStopAdvertising();
        doStopAdvertising = true;
    }

    private void innerStopAdvertising()
    {
        try
        {
            // Any exception here is ignored, including the one raised when no advertiser handle
            // has been obtained.
            mBluetoothLeAdvertiser.stopAdvertising(mAdvertiseCallback);
        }
        catch(Exception e)
        {
            // not important
        }
    }
}
