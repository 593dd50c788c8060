/*
 * Holds the outcome of authenticating an access device: a device token plus the AccessDevice
 * record, with both fields marked for Gson exposure; getLogString summarises them without printing
 * the token.
 */
package com.Renrivo.labs.callebex.Models;

import com.google.gson.annotations.Expose;

import java.io.Serializable;

public class AuthAccessDeviceResult implements Serializable {
    private static final long serialVersionUID = -4207688891439783322L;
    @Expose
    private String deviceToken;
    @Expose
    private AccessDevice accessDevice;

    public AccessDevice getAccessDevice() {
        return accessDevice;
    }

    public void setAccessDevice(AccessDevice result) {
        this.accessDevice = result;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    /**
     * Only reports whether the token is non-empty, never its value; when accessDevice is null the
     * id, external id and disconnected flag each print as an empty string.
     */
    public String getLogString() {
        return "deviceToken set = " + (deviceToken != null && deviceToken.length() > 0)
                + ", accessDeviceId = " + (accessDevice != null ? (Object) accessDevice.getId() : "")
                + ", accessDeviceExtId = " + (accessDevice != null ? accessDevice.getExtId() : "")
                + ", accessDeviceDisconnected = " + (accessDevice != null ? (Object) accessDevice.getDisconnected() : "");
    }
}
