// Stand-in for Google Analytics' ExceptionReporter (play-services-analytics-impl is not served): an uncaught-exception
// handler that describes the crash with its parser and hands it on to the previous handler.
package com.google.android.gms.analytics;

public class ExceptionReporter implements Thread.UncaughtExceptionHandler {
    private final Thread.UncaughtExceptionHandler next;
    private ExceptionParser parser;

    public ExceptionReporter(Thread.UncaughtExceptionHandler next) {
        this.next = next;
    }

    public void setExceptionParser(ExceptionParser parser) {
        this.parser = parser;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        if (parser != null) System.err.println(parser.getDescription(thread.getName(), throwable));
        if (next != null) next.uncaughtException(thread, throwable);
    }
}
