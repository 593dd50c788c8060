/*
 * Holds the network settings for over-the-air vehicle commands: the target environment, two
 * service URLs, connect and read timeouts in seconds and the command queue size. All three
 * constructors route through defaultConfig, which falls back to Url.PRODUCTION for a null target,
 * clamps both timeouts to 8..60 seconds and raises the queue size to at least 1. parseString reads
 * the same fields from JSON and then rebuilds the object through the six-argument constructor, so
 * values that are absent or out of range get the same fallbacks as hand-built configs.
 */
package com.Renrivo.labs.callebex.Models;

import com.activeandroid.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.api.enumerator.Url;

public class OtaAppConfig {
    private static final String TAG = "OtaAppConfig";
    private static final Gson gson = new Gson();
    /**
     * Defaults for the shorter constructors; the timeout defaults of 10 and 20 already lie within
     * the 8..60 clamping range below.
     */
    private static final int DEFAULT_MAX_CMD_QUEUE_SIZE = 3;
    private static final int DEFAULT_OTA_CONNECT_TIMEOUT = 10;
    private static final int DEFAULT_OTA_READ_TIMEOUT = 20;
    private static final int MAX_OTA_CONNECT_TIMEOUT = 60;
    private static final int MAX_OTA_READ_TIMEOUT = 60;
    private static final int MIN_OTA_CONNECT_TIMEOUT = 8;
    private static final int MIN_OTA_READ_TIMEOUT = 8;
    // target api endpoint
    @SerializedName("otaTargetUrl")
    private Url otaTargetUrl;
    // url for authentication at CalleBex sdk
    @SerializedName("authenticateSdkUrl")
    private String authenticateSdkUrl;
    // url to get valid booking data of current user to connect to a vehicle
    @SerializedName("validateBookingUrl")
    private String validateBookingUrl;
    // timeout for ota connect
    @SerializedName("connectTimeoutSec")
    private int connectTimeoutSec;
    // timeout for ota read
    @SerializedName("readTimeoutSec")
    private int readTimeoutSec;
    // size of ota command queue
    @SerializedName("maxSizeCommandQueue")
    private int maxSizeCommandQueue;

    public OtaAppConfig(Url otaTargetUrl, String authenticateSdkUrl, String validateBookingUrl) {
        defaultConfig(otaTargetUrl, authenticateSdkUrl, validateBookingUrl, DEFAULT_MAX_CMD_QUEUE_SIZE, DEFAULT_OTA_CONNECT_TIMEOUT, DEFAULT_OTA_READ_TIMEOUT);
    }

    public OtaAppConfig(Url url, String authenticateSdkUrl, String validateBookingUrl, int maxSizeCommandQueue) {
        defaultConfig(url, authenticateSdkUrl, validateBookingUrl, maxSizeCommandQueue, DEFAULT_OTA_CONNECT_TIMEOUT, DEFAULT_OTA_READ_TIMEOUT);
    }

    public OtaAppConfig(Url otaTargetUrl, String authenticateSdkUrl, String validateBookingUrl, int maxSizeCommandQueue, int connectTimeoutSec, int readTimeoutSec) {
        defaultConfig(otaTargetUrl, authenticateSdkUrl, validateBookingUrl, maxSizeCommandQueue, connectTimeoutSec, readTimeoutSec);
    }

    /**
     * Shared by every constructor, so the fallbacks apply however the object is built; e.g. a
     * queue size of 0 or -5 becomes 1 while 3 stays 3, and the URL strings are stored unchecked,
     * null included.
     */
    private void defaultConfig(Url otaTargetUrl, String authenticateSdkUrl, String validateBookingUrl, int maxSizeCommandQueue, int connectTimeoutSec, int readTimeoutSec) {
        this.otaTargetUrl = otaTargetUrl != null ? otaTargetUrl : Url.PRODUCTION;
        this.authenticateSdkUrl = authenticateSdkUrl;
        this.validateBookingUrl = validateBookingUrl;
        configureOtaNetworkTimeouts(connectTimeoutSec, readTimeoutSec);
        this.maxSizeCommandQueue = maxSizeCommandQueue > 1 ? maxSizeCommandQueue : 1;
    }

    public Url getOtaTargetUrl() {
        return otaTargetUrl;
    }

    public String getAuthenticateSdkUrl() {
        return authenticateSdkUrl;
    }

    public String getValidateBookingUrl() {
        return validateBookingUrl;
    }

    /**
     * Each timeout is clamped on its own, e.g. connect 5 becomes 8, read 90 becomes 60 and connect
     * 30 stays 30; the clamped values are the ones the getters return.
     */
    private void configureOtaNetworkTimeouts(int connectTimeout, int readTimeout) {
        // set boundaries (min, max) for connect timeout and read timeout
        if (connectTimeout < MIN_OTA_CONNECT_TIMEOUT) {
            connectTimeout = MIN_OTA_CONNECT_TIMEOUT;
        } else if (connectTimeout > MAX_OTA_CONNECT_TIMEOUT) {
            connectTimeout = MAX_OTA_CONNECT_TIMEOUT;
        }
        if (readTimeout < MIN_OTA_READ_TIMEOUT) {
            readTimeout = MIN_OTA_READ_TIMEOUT;
        } else if (readTimeout > MAX_OTA_READ_TIMEOUT) {
            readTimeout = MAX_OTA_READ_TIMEOUT;
        }
        this.connectTimeoutSec = connectTimeout;
        this.readTimeoutSec = readTimeout;
    }

    public int getOtaNetworkConnectTimeout() {
        return connectTimeoutSec;
    }

    public int getOtaNetworkReadTimeout() {
        return readTimeoutSec;
    }

    public int getMaxSizeCommandQueue() {
        return maxSizeCommandQueue;
    }

    /**
     * Parses in two steps, first to a JsonElement and then to this class; since the class has no
     * no-argument constructor Gson allocates it without running defaultConfig, so missing numbers
     * arrive as 0 and are fixed by the rebuild, e.g. absent timeouts become 8 rather than the
     * defaults 10 and 20, and an absent queue size becomes 1 rather than 3.
     */
    public static OtaAppConfig parseString(String string) {
        OtaAppConfig result = null;

        try {
            // A null input leaves otaAppConfig null so the field access throws; that and malformed
            // JSON end in the catch, which logs the whole input and leaves the result null.
            JsonElement jsonObject = gson.fromJson(string, JsonElement.class);
            OtaAppConfig otaAppConfig = gson.fromJson(jsonObject, OtaAppConfig.class);

            // result with set defaults if some values are not configured
            result = new OtaAppConfig(otaAppConfig.otaTargetUrl, otaAppConfig.authenticateSdkUrl, otaAppConfig.validateBookingUrl, otaAppConfig.maxSizeCommandQueue, otaAppConfig.connectTimeoutSec, otaAppConfig.readTimeoutSec);

        } catch (Exception e) {
            Log.e(TAG, "parseString error: otaAppConfigString = " + string, e);
        }

        return result;
    }

    public String getLogString() {
        return "OtaAppConfig: otaTargetUrl = " + otaTargetUrl
                + ", authenticateSdkUrl = " + authenticateSdkUrl
                + ", validateBookingUrl = " + validateBookingUrl
                + ", connectTimeoutSec = " + connectTimeoutSec
                + ", readTimeoutSec = " + readTimeoutSec
                + ", maxSizeCommandQueue = " + maxSizeCommandQueue;
    }
}
