/*
 * Describes one requested vehicle command as a booking, a command type and its settings, read from
 * JSON by parseString. Once Gson has filled the booking's millisecond timestamps, parseString
 * derives its DateTime values, so any returned booking has both forms set.
 */
package com.Renrivo.labs.callebex.Models;

import com.Renrivo.labs.callebex.Enums.OtaCommandType;
import com.activeandroid.util.Log;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class VehicleCommandData implements Serializable {
    private static final String TAG = "VehicleCommandData";
    private static final Gson gson = new Gson();

    @SerializedName("booking")
    private ChaynsVehicleBooking booking;
    @SerializedName("commandType")
    private OtaCommandType commandType;
    @SerializedName("commandSettings")
    private OtaCommandSettings commandSettings;

    public static VehicleCommandData parseString(String string) {
        VehicleCommandData result = null;

        try {
            JsonElement jsonObject = gson.fromJson(string, JsonElement.class);
            result = gson.fromJson(jsonObject, VehicleCommandData.class);

            // JSON without a booking makes this throw a NullPointerException, which the catch
            // turns into a null result; commandType and commandSettings are not checked and may
            // still be null in a returned object.
            result.booking.setDateTimes();

        } catch (Exception e) {
            Log.e(TAG, "parseString error: otaKeyBookingString = " + string, e);
            // a partly parsed result (e.g. without booking) is not returned
            result = null;
        }

        return result;
    }

    public ChaynsVehicleBooking getBooking() {
        return booking;
    }

    public OtaCommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(OtaCommandType commandType) {
        this.commandType = commandType;
    }

    public OtaCommandSettings getCommandSettings() {
        return commandSettings;
    }

    /**
     * A null booking, type or settings prints as an empty string, and the booking part shows only
     * whether its access token is set.
     */
    public String getLogString() {
        return "VehicleCommandData: booking = ".concat(booking != null ? booking.getLogString() : "")
                .concat(", commandType = ").concat(commandType != null ? commandType.name() : "")
                .concat(", commandSettings = ").concat(commandSettings != null ? commandSettings.getLogString() : "");
    }

}
