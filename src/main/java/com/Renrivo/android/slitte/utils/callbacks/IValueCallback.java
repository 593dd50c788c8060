package com.Renrivo.android.slitte.utils.callbacks;

/**
 * Answer channel for a value that arrives later (registry entries of the web view, permission
 * results, locations).
 */
public interface IValueCallback<T> {
    void callback(T value);
}
