/*
 * Advertises the logged-in person over BLE through BleManager, as one shared instance. Each method
 * fetches BleManager with tryGet and, when it returns null, logs an error and stops. The
 * advertising flag is set by startBle's success callback and cleared by stopBle.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.android.utilities.ble.BleMangerResult;
import com.renrivo.javaLogger.Log;

public class BlePersonFinderManager {

    private String TAG = "BlePersonFinderManager";
    private static BlePersonFinderManager _instance;
    private Context context = null;
    private boolean advertising = false;

    private BlePersonFinderManager(Context context) {
        this.context = context;
    }


    /**
     * The context from the first call is kept. Contexts passed in later calls are ignored.
     */
    public static BlePersonFinderManager get(Context context) {
        if (_instance == null) {
            _instance = new BlePersonFinderManager(context);
        }

        return _instance;
    }


    public void startBle() {

        BleManager bleManagerLocal = BleManager.tryGet(context, null);
        if (bleManagerLocal == null) {
            Log.e(TAG, "It seems that you have some trouble with your licence. Check your log.");
            return;
        }
        try {
            String personID = LoginManager.Companion.getInstance().getCurrentPersonId();

            // Without a current person ID nothing starts and nothing is logged. The flag turns
            // true only when onSuccess runs; failures are only logged.
            if (personID != null)
                bleManagerLocal.startAirdentifyPersonAdvertising(personID, new BleMangerResult() {
                    @Override
                    public void onSuccess() {
                        Log.v(TAG, "Advertisment successful");
                        advertising = true;
                    }

                    @Override
                    public void onError(String s, Throwable throwable) {
                        Log.e(TAG, s);
                    }
                });
        } catch (Exception e) {
            e.printStackTrace();
            Log.e(TAG, e, "startBle exception");
        }
    }

    public void stopBle() {

        BleManager bleManagerLocal = BleManager.tryGet(context, null);
        // Cleared before the availability check, so the flag is false even when BleManager cannot
        // be obtained.
        advertising = false;
        if (bleManagerLocal == null) {
            Log.e(TAG, "It seems that you have some trouble with your licence. Check your log.");
            return;
        }

        bleManagerLocal.stopAirdentifyAdvertising();

    }

    public boolean isAdvertising(){

        BleManager bleManagerLocal = BleManager.tryGet(context, null);

        if (bleManagerLocal == null) {
            Log.e(TAG, "It seems that you have some trouble with your licence. Check your log.");
            // Reports false whenever BleManager is unavailable, whatever the flag holds.
            return false;
        }

        return advertising;

    }


}
