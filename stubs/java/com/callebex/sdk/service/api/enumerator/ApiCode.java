// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's error codes.
package com.callebex.sdk.service.api.enumerator;

public enum ApiCode {
    ERROR_EXCEPTION, ERROR_INVALID_AUTH_APP_ID, ERROR_INVALID_SESSION, ERROR_INVALID_REQUEST, ERROR_KEY_NOT_FOUND
}
