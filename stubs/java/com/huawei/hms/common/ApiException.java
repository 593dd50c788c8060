// Stand-in for Huawei Mobile Services (HMS push; not served by any registry): only the members the app calls.
// A run supplies the device token (system property hms.token) and starts the app's HmsMessageService with messages.
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() { return statusCode; }
}
