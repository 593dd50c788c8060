// Stand-in for ActiveAndroid's log helper (the ActiveAndroid library is served by no registry): only the call
// that OtaAppConfig and VehicleCommandData make, written to android.util.Log.
package com.activeandroid.util;

public final class Log {
    private Log() {
    }

    public static int e(String tag, String msg, Throwable tr) {
        return android.util.Log.e(tag, msg, tr);
    }
}
