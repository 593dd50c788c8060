// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hmf.tasks;

/** A finished task: its listeners run at once. */
public class Task<T> {
    private final T result;
    private final Exception exception;

    private Task(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
    }

    public static <T> Task<T> done(T result, Exception exception) { return new Task<>(result, exception); }
    public boolean isSuccessful() { return exception == null; }
    public Exception getException() { return exception; }
    public T getResult() { return result; }

    public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        listener.onComplete(this);
        return this;
    }
}
