// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the server's HTTP statuses.
package com.callebex.sdk.service.api.enumerator;

public enum HttpStatus {
    HTTP_BAD_REQUEST, HTTP_UNAUTHORIZED, HTTP_NOT_FOUND, HTTP_INTERNAL_ERROR
}
