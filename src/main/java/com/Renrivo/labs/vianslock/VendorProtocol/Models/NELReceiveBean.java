package com.renrivo.labs.vianslock.VendorProtocol.Models;

/** An error the lock answered with: code and message. */
public class NELReceiveBean {
    private int errorCode;
    private String errorMessage;

    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getErrorMessage() { return errorMessage; }
    public void setErrorMessage(String errorMessage) { this.errorMessage = errorMessage; }
}
