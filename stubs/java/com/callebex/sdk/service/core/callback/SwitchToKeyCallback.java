// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the answer to a key switch.
package com.callebex.sdk.service.core.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface SwitchToKeyCallback {
    void onKeySwitched(OtaKey otaKey);
}
