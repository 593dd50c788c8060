// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the SDK server's environments.
package com.callebex.sdk.service.api.enumerator;

public enum Url {
    PRODUCTION, SANDBOX
}
