/*
 * Represents a vehicle booking as an id, a vehicle id and begin/end times kept in two forms: epoch
 * millisecond timestamps that Gson fills from JSON, and Joda DateTime values. Each constructor
 * fills one form and derives the other, but Gson deserialization sets only the timestamps, so
 * setDateTimes must run before the DateTime getters return anything. getJsonBody turns the booking
 * plus the separately set access token into a request body, and getLogString reports only whether
 * that token is set.
 */
package com.Renrivo.labs.callebex.Models;

import com.Renrivo.labs.callebex.CalleBex.OtaLog;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONObject;

public class ChaynsVehicleBooking implements Serializable {
    private static final String TAG = "ChaynsVehicleBooking";

    @SerializedName("id")
    private String id;
    @SerializedName("vehicleId")
    private long vehicleId;
    @SerializedName("beginTimestampMs")
    private long beginTimestampMs;
    @SerializedName("endTimestampMs")
    private long endTimestampMs;
    /**
     * Set through setTobitAccessToken rather than the booking constructors; getJsonBody sends it
     * as an empty string while it is null.
     */
    private String tobitAccessToken;


    /**
     * The DateTime setters change only these fields, so setTimestamps must follow before the
     * millisecond getters or getJsonBody reflect the new values.
     */
    private DateTime beginDateTime;
    private DateTime endDateTime;

    public ChaynsVehicleBooking() {
    }

    public ChaynsVehicleBooking(String id, long vehicleId, DateTime begin, DateTime end) {
        this.id = id;
        this.vehicleId = vehicleId;
        beginDateTime = begin;
        endDateTime = end;
        // Derives the millisecond fields, e.g. a begin one second after the epoch gives
        // beginTimestampMs 1000; a null begin or end throws here.
        setTimestamps();
    }

    public ChaynsVehicleBooking(String id, long vehicleId, long begin, long end) {
        this.id = id;
        this.vehicleId = vehicleId;
        beginTimestampMs = begin;
        endTimestampMs = end;
        // new DateTime(millis) keeps the same instant but uses the default time zone, so printed
        // values depend on the device setting.
        setDateTimes();
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public long getBeginTimestampMs() {
        return beginTimestampMs;
    }

    public long getEndTimestampMs() {
        return endTimestampMs;
    }

    public String getId() {
        return id;
    }

    public String getTobitAccessToken() {
        return tobitAccessToken;
    }
    public void setTobitAccessToken(String token) {
        tobitAccessToken = token;
    }

    public DateTime getBeginDateTime() {
        return beginDateTime;
    }

    public DateTime getEndDateTime() {
        return endDateTime;
    }

    public void setBeginDateTime(DateTime beginDateTime) {
        this.beginDateTime = beginDateTime;
    }

    public void setEndDateTime(DateTime endDateTime) {
        this.endDateTime = endDateTime;
    }

    /**
     * Overwrites both DateTime fields from the current timestamps; with unset timestamps of 0 both
     * become the epoch.
     */
    public void setDateTimes() {
        beginDateTime = new DateTime(beginTimestampMs);
        endDateTime = new DateTime(endTimestampMs);
    }

    public void setTimestamps() {
        beginTimestampMs = beginDateTime.getMillis();
        endTimestampMs = endDateTime.getMillis();
    }

    /**
     * Null id and token are sent as empty strings; any failure while building is logged with the
     * vehicle and booking id and null is returned, so callers must check the result.
     */
    public JSONObject getJsonBody() {
        try {
            JSONObject jBody = new JSONObject();
            jBody.put("beginTimestampMs", beginTimestampMs);
            jBody.put("endTimestampMs", endTimestampMs);
            jBody.put("vehicleId", vehicleId);
            jBody.put("bookingId", id != null ? id : "");
            jBody.put("tobitAccessToken", tobitAccessToken != null ? tobitAccessToken : "");

            return jBody;

        } catch (Exception e) {
            OtaLog.e(TAG, "getJsonBody error", "vehicleId = " + vehicleId + ", bookingId = " + id, e);
            return null;
        }
    }

    public String getLogString() {
        return "id = " + id
                + ", vehicleId = " + vehicleId
                + ", beginTimestampMs = " + beginTimestampMs
                + ", endTimestampMs = " + endTimestampMs
                + ", tobitAccessTokenIsSet = " + (tobitAccessToken != null && tobitAccessToken.length() > 0)
                + ".";
    }
}
