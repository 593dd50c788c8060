// Stand-in for the Wearable API's MessageClient (play-services-wearable, not served): no node takes a message here.
package com.google.android.gms.wearable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class MessageClient {
    public Task<Integer> sendMessage(String nodeId, String path, byte[] data) {
        return Tasks.forException(new IllegalStateException("No watch node " + nodeId));
    }
}
