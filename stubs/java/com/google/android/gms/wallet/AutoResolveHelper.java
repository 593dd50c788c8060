/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.wallet;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

/** The payment task of the stand-in never succeeds, so no sheet is shown and no result is delivered. */
public final class AutoResolveHelper {
    public static <T> void resolveTask(Task<T> task, Activity activity, int requestCode) {
    }
}
