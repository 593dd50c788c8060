package com.renrivo.labs.deviceControlLibrary;

/** Settings a module keeps across commands; each module's AppSettings extends it. */
public class ModuleSettings {
    private String validateBookingUrl = "";

    public String getValidateBookingUrl() {
        return validateBookingUrl;
    }

    public void setValidateBookingUrl(String validateBookingUrl) {
        this.validateBookingUrl = validateBookingUrl;
    }
}
