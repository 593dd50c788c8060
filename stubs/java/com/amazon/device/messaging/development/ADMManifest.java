// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. This is no Amazon device: ADM is unsupported and has no registration.
package com.amazon.device.messaging.development;

import android.content.Context;

public final class ADMManifest {
    private ADMManifest() {
    }

    /** ADM's check of the manifest entries; there is no ADM here to check against. */
    public static void checkManifestAuthoredProperly(Context context) {
    }
}
