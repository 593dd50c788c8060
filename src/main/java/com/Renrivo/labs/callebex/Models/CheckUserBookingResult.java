/*
 * Carries the success flag of a booking check as read by Gson, with a one-field log line.
 */
package com.Renrivo.labs.callebex.Models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class CheckUserBookingResult implements Serializable {
    @SerializedName("success")
    private boolean success;

    public boolean isSuccess() {
        return success;
    }

    public String getLogString() {
        return "success = " + success;
    }
}
