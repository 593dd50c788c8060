package com.Renrivo.android.slitte.utils.callbacks;

/** A callback without a value (toast link/close, dialog buttons, the FAB click). */
public interface ICallback {
    void callback();
}
