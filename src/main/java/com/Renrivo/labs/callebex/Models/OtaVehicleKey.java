/*
 * Extends the SDK's OtaKey with a Gson-visible id and begin/end dates as millisecond timestamps,
 * copying every key field and the vehicle through parse. The list form of parse drops null entries
 * and turns a null list into an empty one, and the two string helpers join the converted keys' log
 * lines for logging.
 */
package com.Renrivo.labs.callebex.Models;

import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.object.response.OtaKey;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class OtaVehicleKey extends OtaKey implements Serializable {
    @SerializedName("id")
    private long id;

    @SerializedName("beginDateTS")
    private long beginDateTS;

    @SerializedName("endDateTS")
    private long endDateTS;

    public long getId() {
        return id;
    }

    public long getBeginDateTS() {
        return this.beginDateTS;
    }

    public long getEndDateTS() {
        return this.endDateTS;
    }

    public static OtaVehicleKey parse(OtaKey otaKey) {
        OtaVehicleKey result = null;
        if (otaKey != null) {
            result = new OtaVehicleKey();

            result.setBeginDate(otaKey.getBeginDate());
            // getMillis is called directly on both dates, so a key without a begin or end date
            // throws here instead of returning null.
            result.beginDateTS = otaKey.getBeginDate().getMillis();

            result.setEndDate(otaKey.getEndDate());
            result.endDateTS = otaKey.getEndDate().getMillis();

            result.setMileageLimit(otaKey.getMileageLimit());

            result.setOtaId(otaKey.getOtaId());
            result.id = otaKey.getOtaId();

            result.setExtId(otaKey.getExtId());

            result.setIsEnabled(otaKey.isEnabled());

            result.setIsUsed(otaKey.isUsed());

            result.setKeyArgs(otaKey.getKeyArgs());

            result.setKeySensitiveArgs(otaKey.getKeySensitiveArgs());

            // The vehicle is converted to OtaVehicleExt for its own id fields; a key without a
            // vehicle keeps none, and the converter logs a warning.
            OtaVehicleExt otaVehicle = OtaVehicleExt.parse(otaKey.getVehicle());
            if (otaVehicle != null) {
                result.setVehicle(otaVehicle);
            }
        }

        return result;
    }

    /**
     * Null input gives an empty list; null entries are dropped, so the result can be shorter than
     * the input, e.g. three keys with one null give two.
     */
    public static List<OtaVehicleKey> parse(List<OtaKey> calleBex) {
        List<OtaVehicleKey> list = new ArrayList<>();
        if (calleBex == null) {
            return list;
        }

        for (OtaKey otaKey : calleBex) {
            OtaVehicleKey item = OtaVehicleKey.parse(otaKey);
            if (null != item) {
                list.add(item);
            }
        }
        return list;
    }

    public String getLogString() {
        return "id = " + this.id
                + ", extId = " + this.getExtId()
                + ", isEnabled  = " + this.isEnabled()
                + ", isUsed  = " + this.isUsed()
                + ", beginDateTS = " + this.beginDateTS
                + ", endDateTS = " + this.endDateTS;
    }

    public static String getOtaKeyIdListString(List<OtaKey> calleBex) {
        return OtaVehicleKey.getKeyIdListString(OtaVehicleKey.parse(calleBex));
    }

    /**
     * Each non-null key adds its log line followed by a semicolon and three spaces, so a non-empty
     * result ends with that separator; a null list gives an empty string.
     */
    public static String getKeyIdListString(List<OtaVehicleKey> otaVehicleKeys) {
        if (otaVehicleKeys == null) {
            return "";
        }

        String result = "";
        for (OtaVehicleKey otaVehicleKey : otaVehicleKeys) {
            if (otaVehicleKey == null) {
                continue;
            }
            result += otaVehicleKey.getLogString() + ";   ";
        }
        return result;
    }
}
