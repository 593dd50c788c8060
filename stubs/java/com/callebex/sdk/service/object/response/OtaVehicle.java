// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the vehicle a key opens.
package com.callebex.sdk.service.object.response;

public class OtaVehicle {
    private Long otaId;
    private String otaExtId;
    private String vin;
    private String model;
    private String brand;
    private String plate;

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getOtaExtId() {
        return otaExtId;
    }

    public void setOtaExtId(String otaExtId) {
        this.otaExtId = otaExtId;
    }

    public String getVin() {
        return vin;
    }

    public void setVin(String vin) {
        this.vin = vin;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getPlate() {
        return plate;
    }

    public void setPlate(String plate) {
        this.plate = plate;
    }
}
