package com.Renrivo.labs.callebex.Models;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The access device (this phone) as the car-sharing backend returns it with the device token.
 */
public class AccessDevice implements Serializable {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("extId")
    private String extId;
    @Expose
    @SerializedName("disconnected")
    private boolean disconnected;

    public long getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    public boolean getDisconnected() {
        return disconnected;
    }
}
