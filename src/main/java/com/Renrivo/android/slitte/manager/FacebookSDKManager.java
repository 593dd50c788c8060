/*
 * Wraps Facebook SDK and Stetho setup in a lazily created singleton that holds the context passed
 * to the first get call and uses it for both initializations.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;

import com.facebook.FacebookSdk;
import com.facebook.stetho.Stetho;

public class FacebookSDKManager {
    private static FacebookSDKManager _instance;
    private Context context = null;

    private FacebookSDKManager(Context _context) {
        context = _context;
    }

    /**
     * Later calls return the existing instance and ignore their context argument.
     */
    public static FacebookSDKManager get(Context _context) {
        if (_instance == null) {
            _instance = new FacebookSDKManager(_context);
        }
        return _instance;
    }

    public boolean isInitialized() {
        return FacebookSdk.isInitialized();
    }

    public void sdkInitialize() {
        FacebookSdk.sdkInitialize(context);
    }

    public String getSDKVersion() {
        return FacebookSdk.getSdkVersion();
    }

    public void stethoInitializeWithDefaults() {
        Stetho.initializeWithDefaults(context);
    }
}
