// Stand-in for the car-key vendor SDK (com.callebex.sdk, served by no registry): the request that opens an SDK
// session with the device token the tenant's backend issued.
package com.callebex.sdk.service.object.request;

public class OtaSessionRequest {
    private final String deviceToken;

    private OtaSessionRequest(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public String getDeviceToken() {
        return deviceToken;
    }

    public static class AccessDeviceBuilder {
        private final String deviceToken;

        public AccessDeviceBuilder(String deviceToken) {
            this.deviceToken = deviceToken;
        }

        public OtaSessionRequest create() {
            return new OtaSessionRequest(deviceToken);
        }
    }
}
