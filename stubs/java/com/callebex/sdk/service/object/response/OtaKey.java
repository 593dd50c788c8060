// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): a digital key as the SDK's server
// keeps it. Dates are held as epoch milliseconds, so the key serialises plainly.
package com.callebex.sdk.service.object.response;

import org.joda.time.DateTime;

public class OtaKey {
    private Long otaId;
    private String extId;
    private long beginDate;
    private long endDate;
    private long mileageLimit;
    private boolean enabled;
    private boolean used;
    private String keyArgs;
    private String keySensitiveArgs;
    private OtaVehicle vehicle;

    public Long getOtaId() {
        return otaId;
    }

    public void setOtaId(Long otaId) {
        this.otaId = otaId;
    }

    public String getExtId() {
        return extId;
    }

    public void setExtId(String extId) {
        this.extId = extId;
    }

    public DateTime getBeginDate() {
        return new DateTime(beginDate);
    }

    public void setBeginDate(DateTime beginDate) {
        this.beginDate = beginDate.getMillis();
    }

    public DateTime getEndDate() {
        return new DateTime(endDate);
    }

    public void setEndDate(DateTime endDate) {
        this.endDate = endDate.getMillis();
    }

    public long getMileageLimit() {
        return mileageLimit;
    }

    public void setMileageLimit(long mileageLimit) {
        this.mileageLimit = mileageLimit;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setIsEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isUsed() {
        return used;
    }

    public void setIsUsed(boolean used) {
        this.used = used;
    }

    public String getKeyArgs() {
        return keyArgs;
    }

    public void setKeyArgs(String keyArgs) {
        this.keyArgs = keyArgs;
    }

    public String getKeySensitiveArgs() {
        return keySensitiveArgs;
    }

    public void setKeySensitiveArgs(String keySensitiveArgs) {
        this.keySensitiveArgs = keySensitiveArgs;
    }

    public OtaVehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(OtaVehicle vehicle) {
        this.vehicle = vehicle;
    }
}
