/*
 * Static front for the app's logger: each call is forwarded to the LogInstance set through
 * setLogInstance and is silently dropped while none is set. Each section name is wrapped with a
 * prefix holding the wlan0 hardware address and a suffix with library and SDK versions, both
 * computed once when the class loads. Non-empty details travel as one LogData entry under the key
 * "info", while null or empty details use the logger's overload without data. All access to the
 * logger instance is serialized on one lock.
 */
package com.Renrivo.labs.callebex.CalleBex;

import com.renrivo.loggerInterface.LogData;
import com.renrivo.loggerInterface.LogInstance;

public class OtaLog {

    private static final String dataField = "info";
    /**
     * Evaluated once at class load, so version values that change later do not show up in the log
     * sections.
     */
    private static final String V_TAG = "; libv: " + OtaApp.getVersionCode() + ", sdkv: " + OtaApp.getCallebexSdkVersionName();
    /**
     * Calls Util.getMacAddr during class initialization; its result stays in every log section for
     * the life of the process.
     */
    private static final String TAG = "CalleBex-Android_mac-" + Util.getMacAddr() + ", ";

    /**
     * Guards both the swap in setLogInstance and each whole logging call, so a logger cannot be
     * replaced halfway through a call and calls never run concurrently on it.
     */
    private static final Object syncLogInstance = new Object();
    private static LogInstance log = null;

    /**
     * Passing null turns all logging off again.
     */
    public static void setLogInstance(LogInstance logInstance) {
        synchronized (syncLogInstance) {
            log = logInstance;
        }
    }

    public static void d(String logSection, String message, String details) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            // Checks null before length so a missing detail string does not throw.
            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                log.d(getLogSection(logSection), message, data);
            } else {
                log.d(getLogSection(logSection), message);
            }
        }
    }

    public static void i(String logSection, String message, String details) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                log.i(getLogSection(logSection), message, data);
            } else {
                log.i(getLogSection(logSection), message);
            }
        }
    }

    public static void w(String logSection, String message, String details) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                log.w(getLogSection(logSection), message, data);
            } else {
                log.w(getLogSection(logSection), message);
            }
        }
    }

    /**
     * With a null exception this falls back to the plain overloads, behaving exactly like the
     * three-argument w.
     */
    public static void w(String logSection, String message, String details, Exception e) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                if (e != null){
                    log.w(getLogSection(logSection), e, message, data);
                } else {
                    log.w(getLogSection(logSection), message, data);
                }
            } else {
                if (e != null){
                    log.w(getLogSection(logSection), e, message);
                } else {
                    log.w(getLogSection(logSection), message);
                }
            }
        }
    }

    public static void e(String logSection, String message, String details) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                log.e(getLogSection(logSection), message, data);
            } else {
                log.e(getLogSection(logSection), message);
            }
        }
    }

    /**
     * With a null exception this falls back to the plain overloads, behaving exactly like the
     * three-argument e.
     */
    public static void e(String logSection, String message, String details, Exception e) {
        synchronized (syncLogInstance) {
            if (log == null) return;

            if (details != null && details.length() > 0) {
                LogData data = new LogData();
                data.add(dataField, details);
                if (e != null) {
                    log.e(getLogSection(logSection), e, message, data);
                } else {
                    log.e(getLogSection(logSection), message, data);
                }
            } else {
                if (e != null) {
                    log.e(getLogSection(logSection), e, message);
                } else {
                    log.e(getLogSection(logSection), message);
                }
            }
        }
    }

    /**
     * For example, section "OtaKeyCore" becomes "CalleBex-Android_mac-<mac>, OtaKeyCore; libv:
     * <code>, sdkv: <name>".
     */
    private static String getLogSection(final String tag) {
        return TAG + tag + V_TAG;
    }

}
