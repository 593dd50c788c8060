// Stand-in for the Wearable API's Node (play-services-wearable, not served).
package com.google.android.gms.wearable;

public interface Node {
    String getId();
}
