package com.Renrivo.android.interfaces;

/** Outcome of a permission disclosure or request. */
public interface PermissionCallback {
    void onGranted();

    void onDenied();
}
