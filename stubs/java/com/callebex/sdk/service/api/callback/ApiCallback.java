// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): what every server callback answers on failure.
package com.callebex.sdk.service.api.callback;

import com.callebex.sdk.service.api.enumerator.ApiCode;
import com.callebex.sdk.service.api.enumerator.HttpStatus;

public interface ApiCallback {
    void onApiError(HttpStatus httpStatus, ApiCode apiCode);
}
