package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

/**
 * Web call "otaSendCommand": a car-key command (index of OtaCommandType) with its booking and
 * settings; every step of the command is answered (a stream of {@link OtaCommandResult}).
 */
public class OtaSendCommandCall extends BaseChaynsCall {
    private Integer commandType;
    private OtaVehicleBooking booking;
    private OtaSettings settings;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        Integer command = required(commandType, "commandType");
        if (command < 0) {
            throw new IllegalArgumentException("commandType may not be negative");
        }
        factory(requestHandler == null ? null : requestHandler.getCallInterface(), "CallInterface")
            .sendOtaCommand(command, booking, settings, answer());
    }

    public static class OtaVehicleBooking {
        private String id;
        private long vehicleId;
        private long beginTimestampMs, endTimestampMs;

        public String getId() { return id; }
        public long getVehicleId() { return vehicleId; }
        public long getBeginTimestampMs() { return beginTimestampMs; }
        public long getEndTimestampMs() { return endTimestampMs; }
    }

    public static class OtaSettings {
        private boolean requestVehicleData;
        private boolean showNotificationIconOnConnected;
        private int scanTimeoutMs = 10000;
        private int connectTimeoutMs = 10000;
        private OtaSdkConfig sdkConfig;

        public boolean isRequestVehicleData() { return requestVehicleData; }
        public boolean isShowNotificationIconOnConnected() { return showNotificationIconOnConnected; }
        public int getScanTimeoutMs() { return scanTimeoutMs; }
        public int getConnectTimeoutMs() { return connectTimeoutMs; }
        public OtaSdkConfig getSdkConfig() { return sdkConfig; }
    }

    /** SDK configuration that differs from the app's defaults (restarts the SDK). */
    public static class OtaSdkConfig {
        private Boolean productionEnvironment;
        private String authenticateSdkUrl;
        private String validateBookingUrl;
        private Integer maxSizeCommandQueue;

        public Boolean getProductionEnvironment() { return productionEnvironment; }
        public String getAuthenticateSdkUrl() { return authenticateSdkUrl; }
        public String getValidateBookingUrl() { return validateBookingUrl; }
        public Integer getMaxSizeCommandQueue() { return maxSizeCommandQueue; }
    }

    /** One step of a command: which command, what happened (a CallbackReturnTypes value), its data. */
    public static class OtaCommandResult {
        private final int commandType;
        private final Object data;
        private final int returnType;

        public OtaCommandResult(int commandType, Object data, int returnType) {
            this.commandType = commandType;
            this.data = data;
            this.returnType = returnType;
        }

        public int getCommandType() { return commandType; }
        public Object getData() { return data; }
        public int getReturnType() { return returnType; }
    }

    public enum CallbackReturnTypes {
        SdkServiceInitialized, SdkAuthenticated, ChaynsUserAuthenticated, KeyCreated, KeyEnabled, ScanStarted, VehicleFound,
        Connecting, Connected, CommandSent, CommandExecuted, CommandPerformed, ExecutionFinished, VehicleDataUpdated, VehicleDataSync,
        ScanStopped, Disconnecting, Disconnected, KeyEnded, HttpError, ResetSDK, BleError, GetCurrentVehicle;

        public int getValue() {
            return ordinal();
        }
    }
}
