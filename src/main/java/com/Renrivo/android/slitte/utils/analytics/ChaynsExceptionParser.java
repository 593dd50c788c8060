package com.Renrivo.android.slitte.utils.analytics;

import android.util.Log;

import com.google.android.gms.analytics.ExceptionParser;

/** Describes a crash for analytics with the thread and the full stack trace, not only the exception's class. */
public class ChaynsExceptionParser implements ExceptionParser {
    @Override
    public String getDescription(String threadName, Throwable throwable) {
        return "Thread: " + threadName + ", " + Log.getStackTraceString(throwable);
    }
}
