package com.Renrivo.android.slitte.web;

/**
 * Keys of the web view's callback registry: a factory parks an answer under a key, the host fires
 * it when the result arrives (activity result, scanner, design change ...).
 */
public enum ChaynsWebViewCallback {
    ADMIN_SWITCH,
    BACK_BUTTON,
    BLUETOOTH,
    BLUETOOTH_CONNECT,
    BLUETOOTH_ENABLED,
    BLUETOOTH_WRITE,
    CLOSE_COMMUNICATION_VIEW,
    CLOSE_INTERNAL,
    DESIGN_SETTING_CHANGE,
    DISABLE_BACK_NAVIGATION,
    GEO_LOCATION,
    GOOGLEPAY_PAYMENT_REQUEST,
    QR_CODE_ADVANCED,
    RADIO_INFO_CHANGED,
    REFRESH_REQUESTED,
    SPEECH_TO_TEXT
}
