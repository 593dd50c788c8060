// Stand-in for Facebook's Stetho debug bridge (com.facebook.stetho is not served): the called member only; there is
// no Chrome DevTools here to connect to.
package com.facebook.stetho;

import android.content.Context;

public final class Stetho {
    private Stetho() {
    }

    public static void initializeWithDefaults(Context context) {
    }
}
