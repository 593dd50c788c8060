// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's answer to CreateKey.
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

public interface CreateKeyCallback extends ApiCallback {
    void onCreateKey(OtaKey otaKey);
}
