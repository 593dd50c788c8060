// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.push;

import android.content.Context;

import com.huawei.hmf.tasks.Task;

public class HmsMessaging {
    private static final HmsMessaging INSTANCE = new HmsMessaging();
    private boolean autoInit;

    public static HmsMessaging getInstance(Context context) { return INSTANCE; }
    public void setAutoInitEnabled(boolean enabled) { autoInit = enabled; }
    public Task<Void> turnOnPush() { return Task.done(null, null); }
}
