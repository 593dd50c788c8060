package com.Renrivo.android.chayns.calls.data;

/**
 * The answer channel of a web call to the page. It may be called any number of times (streams),
 * with null for calls that answer without a value.
 */
public interface Callback<T> {
    void callback(T value);
}
