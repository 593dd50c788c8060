package com.renrivo.labs.zimoscooterlibrary;

import com.renrivo.labs.deviceControlLibrary.ModuleSettings;

/** Settings of the scooter module; the scooter's AES key (32 hex chars) is handed in by the app. */
public class ZimoScooterAppSettings extends ModuleSettings {
    public void setCryptKey(String cryptKeyHex) {
        ScooterUtil.setCryptKey(cryptKeyHex);
    }
}
