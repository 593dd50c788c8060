// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's answer to Authenticate.
package com.callebex.sdk.service.api.callback;

public interface AuthenticateCallback extends ApiCallback {
    void onAuthenticated();
}
