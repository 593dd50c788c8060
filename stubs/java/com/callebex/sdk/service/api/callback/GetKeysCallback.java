// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's answer to GetKeys.
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.object.response.OtaKey;

import java.util.List;

public interface GetKeysCallback extends ApiCallback {
    void onGetKeys(List<OtaKey> otaKeys);
}
