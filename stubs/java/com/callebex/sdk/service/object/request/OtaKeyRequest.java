// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): a key request to the SDK's server
// (create, update, enable, end), built by its builders.
package com.callebex.sdk.service.object.request;

import org.joda.time.DateTime;

public class OtaKeyRequest {
    private long keyId;
    private long vehicleId;
    private String extId;
    private DateTime beginDate;
    private DateTime endDate;
    private boolean enableNow;

    public long getKeyId() {
        return keyId;
    }

    public long getVehicleId() {
        return vehicleId;
    }

    public String getExtId() {
        return extId;
    }

    public DateTime getBeginDate() {
        return beginDate;
    }

    public DateTime getEndDate() {
        return endDate;
    }

    public boolean isEnableNow() {
        return enableNow;
    }

    public static class CreateKeyBuilder {
        private final OtaKeyRequest request = new OtaKeyRequest();

        public CreateKeyBuilder(DateTime endDate) {
            request.endDate = endDate;
        }

        public CreateKeyBuilder setVehicleId(long vehicleId) {
            request.vehicleId = vehicleId;
            return this;
        }

        public CreateKeyBuilder setExtId(String extId) {
            request.extId = extId;
            return this;
        }

        public CreateKeyBuilder setEnableNow(boolean enableNow) {
            request.enableNow = enableNow;
            return this;
        }

        public CreateKeyBuilder setBeginDate(DateTime beginDate) {
            request.beginDate = beginDate;
            return this;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    public static class UpdateKeyBuilder {
        private final OtaKeyRequest request = new OtaKeyRequest();

        public UpdateKeyBuilder(long keyId, DateTime beginDate, DateTime endDate) {
            request.keyId = keyId;
            request.beginDate = beginDate;
            request.endDate = endDate;
        }

        public UpdateKeyBuilder setEnableNow(boolean enableNow) {
            request.enableNow = enableNow;
            return this;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    public static class EnableKeyBuilder {
        private final OtaKeyRequest request = new OtaKeyRequest();

        public EnableKeyBuilder(long keyId) {
            request.keyId = keyId;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }

    public static class EndKeyBuilder {
        private final OtaKeyRequest request = new OtaKeyRequest();

        public EndKeyBuilder(long keyId) {
            request.keyId = keyId;
        }

        public OtaKeyRequest create() {
            return request;
        }
    }
}
