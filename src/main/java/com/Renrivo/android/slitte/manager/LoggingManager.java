/*
 * Sets up a remote session logger once and shares it with several libraries, while counting failed
 * setups across app starts in preferences. getINSTANCE stores the context before the private
 * constructor runs initTobitLogger, which depends on it. A failed setup raises the stored counter
 * and saves its stack trace; the next successful setup reports both, flushes, and resets them.
 */
package com.Renrivo.android.slitte.manager;

import android.content.Context;
import android.util.Log;

import com.Renrivo.android.helpers.StaticMethods;
import com.Renrivo.android.sdk.TobitSdk;
import com.Renrivo.android.slitte.R;
import com.Renrivo.android.slitte.SlitteApp;
import com.Renrivo.android.slitte.utils.Preferences;
import com.Renrivo.labs.callebex.CalleBex.OtaApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.renrivo.android.utilities.ble.BleManager;
import com.renrivo.javaLogger.LogstashLog;
import com.renrivo.labs.ride.MelexUtilities;
import com.renrivo.loggerInterface.LogData;
import com.renrivo.utilities.logger.LogstashSettings;

import java.io.File;
import java.util.UUID;

import org.apache.commons.lang3.exception.ExceptionUtils;

public class LoggingManager {
    /* Constants */
    private static final String TAG = LoggingManager.class.getName();

    private static LoggingManager INSTANCE;
    /**
     * Replaced on every getINSTANCE call, but only read during setup by the first call or the
     * first after clearInstance.
     */
    private static Context context;

    /**
     * Preference keys for the number of setups failed since the last success and the newest
     * failure's stack trace.
     */
    private static final String PREF_INIT_LOGGER_FAILED = "PREF_INIT_LOGGER_FAILED";
    private static final String PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE = "PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE";

    // Constructor
    private LoggingManager() {
        initTobitLogger();
    }

    /**
     * Getter of the instance object.
     */
    public static LoggingManager getINSTANCE(Context _context) {
        // Assigned before construction because initTobitLogger reads the cache dir, package name
        // and resources from it.
        context = _context;
        if (INSTANCE == null) {
            INSTANCE = new LoggingManager();
        }

        return INSTANCE;
    }

    private void initTobitLogger() {
        // Defaults are 0 and null when nothing is stored.
        int failedCount = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, 0);
        String lastStackTrace = Preferences.getPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, null);
        // check file
        try {
            // Only builds a path object; a throw here, such as from a null context, counts as a
            // failure and skips logger setup entirely.
            new File(context.getCacheDir() + "/" + context.getPackageName() + "/LogTemp");
        }catch (Exception e){
            e.printStackTrace();
            failedCount = failedCount+1;
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, failedCount);
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, ExceptionUtils.getStackTrace(e));
            Log.e(TAG, "LogeTemp failed", e);
            return;
        }

        try {
            // init logger for own logging class for only slitte app logging
            Log.v(TAG, "init logger");

            // Two string resources joined by a hyphen; used as log identifier and as a crash
            // report key.
            String siteid = context.getString(R.string.site_id1) + "-" + context.getString(R.string.site_id2);
            // New for each setup; the same value goes into the log settings and the crash report
            // keys, linking the two.
            UUID contextUUID = UUID.randomUUID();
            LogstashSettings.Builder logSettings = new LogstashSettings.Builder()
                    .setAppName("log_api_chaynsAndroid")
                    .setTeamName("apps")
                    .setIdentifier(siteid)
                    .setDisableInitLog(true)
                    .setFileBuffer(true)
                    .setOperatingSystemVersion()
                    .setFileBufferInCacheDir(context)
                    .setAppVersion(StaticMethods.getVersionName(context))
                    ;
            logSettings.setContextUid(contextUUID);


            FirebaseCrashlytics.getInstance().setCustomKey("ctx_guid", contextUUID.toString());
            FirebaseCrashlytics.getInstance().setCustomKey("site_id", siteid);
            FirebaseCrashlytics.getInstance().setCustomKey("build_type", "release");

            logSettings.setServerUri("https://logging.example");
            logSettings.setPassword("YOUR_LOGGING_PASSWORD");
            logSettings.setMaxBufferTime(300);
            logSettings.setMinLogLevel(4);
            // The same log instance is then handed to the external libraries so their entries go
            // through it too.
            com.renrivo.javaLogger.Log.attach(new LogstashLog(logSettings.build()));
            addLoggerToExternalLibraries(com.renrivo.javaLogger.Log.asLogInstance());

            // Example: two failed starts leave a count of 2, so this start logs a warning with
            // failedSinceLastInit 2 and the saved trace; a count of 0 logs at info level.
            if(failedCount > 0) {
                com.renrivo.javaLogger.Log.w(TAG, "Init session logger", new LogData().add("failedSinceLastInit", failedCount).add("lastStacktrace", lastStackTrace));
            } else {
                com.renrivo.javaLogger.Log.i(TAG, "Init session logger", new LogData().add("failedSinceLastInit", failedCount));
            }

            // Flushes the init entry before the failure record is cleared below.
            com.renrivo.javaLogger.Log.flush();
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, 0);
            Preferences.removePreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE);
        } catch (Exception e) {
            // Same bookkeeping as the path check above, so the next start reports this failure.
            e.printStackTrace();
            failedCount = failedCount+1;
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_FAILED, failedCount);
            Preferences.setPreference(SlitteApp.Companion.getAppContext(), PREF_INIT_LOGGER_LAST_EXCEPTION_STACKTRACE, ExceptionUtils.getStackTrace(e));
            Log.e(TAG, "init logger failed", e);
        }
    }

    private void addLoggerToExternalLibraries(com.renrivo.javaLogger.Log.LogInstance _logger)
    {
        TobitSdk.Companion.setLogger(_logger);
        MelexUtilities.Companion.setLogger(_logger);
        BleManager.Companion.setLogger(_logger);
        OtaApp.setLogger(_logger);
    }


    /**
     * Drops the singleton so the next getINSTANCE call constructs again and reruns
     * initTobitLogger.
     */
    public void clearInstance() {
        INSTANCE = null;
    }
}
