package com.Renrivo.android.interfaces;

/** Runs the work that waited for a permission, once it is granted. */
public interface PermissionSuccessCallback {
    void onSuccess();
}
