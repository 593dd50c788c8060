// Stand-in for Amazon Device Messaging (com.amazon.device.messaging; not served by any registry): only the members
// the app calls. This is no Amazon device: ADM is unsupported and has no registration.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public boolean isSupported() { return false; }
    public String getRegistrationId() { return null; }
    public void startRegister() { }
    public void startUnregister() { }
}
