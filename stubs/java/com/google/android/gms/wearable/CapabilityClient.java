// Stand-in for the Wearable API's CapabilityClient (play-services-wearable, not served): no node is reachable here.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;

public class CapabilityClient {
    public static final int FILTER_ALL = 0;
    public static final int FILTER_REACHABLE = 1;

    public Task<CapabilityInfo> getCapability(String name, int filter) {
        return Tasks.forResult(new CapabilityInfo(name, Collections.<Node>emptySet()));
    }
}
