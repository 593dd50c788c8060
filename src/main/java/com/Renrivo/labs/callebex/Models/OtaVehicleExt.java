/*
 * Extends the SDK's OtaVehicle with its own id and extId fields under Gson names, and parse copies
 * an SDK vehicle's identity and descriptive fields into a new instance.
 */
package com.Renrivo.labs.callebex.Models;

import com.Renrivo.labs.callebex.CalleBex.OtaLog;
import com.google.gson.annotations.SerializedName;
import com.callebex.sdk.service.object.response.OtaVehicle;

import java.io.Serializable;

public class OtaVehicleExt extends OtaVehicle implements Serializable {
    @SerializedName("id")
    private long id;

    @SerializedName("extId")
    private String extId;

    public long getId() {
        return id;
    }

    public String getExtId() {
        return extId;
    }

    /**
     * Returns null with a warning for null input; the id and external id are written both through
     * the inherited setters and into the local fields, so the two copies start equal.
     */
    public static OtaVehicleExt parse(OtaVehicle otaVehicle) {
        OtaVehicleExt result = null;

        if (otaVehicle == null) {
            OtaLog.w("OtaVehicleExt", "parse failed", "otaVehicle is null");

        } else {
            result = new OtaVehicleExt();

            result.setOtaId(otaVehicle.getOtaId());
            result.id = otaVehicle.getOtaId();

            result.setOtaExtId(otaVehicle.getOtaExtId());
            result.extId = otaVehicle.getOtaExtId();

            result.setVin(otaVehicle.getVin());
            result.setModel(otaVehicle.getModel());
            result.setBrand(otaVehicle.getBrand());
            result.setPlate(otaVehicle.getPlate());
        }

        return result;
    }
}
