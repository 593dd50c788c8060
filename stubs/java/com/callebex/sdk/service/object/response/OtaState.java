// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the outcome of a box operation.
package com.callebex.sdk.service.object.response;

public enum OtaState {
    SUCCESS
}
