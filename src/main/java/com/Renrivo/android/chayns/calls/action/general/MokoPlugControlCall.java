package com.Renrivo.android.chayns.calls.action.general;

import com.Renrivo.android.chayns.calls.BaseCallsInterface;
import com.Renrivo.android.chayns.calls.action.base.BaseChaynsCall;

import java.util.ArrayList;

/**
 * The MokoPlug (smart plug) control call's data: the booking the page sends and the stream of plug
 * states reported back.
 */
public class MokoPlugControlCall extends BaseChaynsCall {
    private MokoPlugBooking booking;
    private String validateBookingUrl;
    private Boolean setSwitchState;
    private Integer setSwitchStateAfterBoot, countdownTime;
    private boolean getPowerConsumption, disconnect;

    @Override
    public void call(BaseCallsInterface requestHandler) {
        bleDevicesFactory(requestHandler).mokoPlugControl(booking, validateBookingUrl, setSwitchState, setSwitchStateAfterBoot, countdownTime,
                getPowerConsumption, disconnect, answer());
    }

    public static class MokoPlugBooking {
        private String id, deviceMac, deviceName;
        private long beginTimestampMs, endTimestampMs;

        public String getId() { return id; }
        public String getDeviceMac() { return deviceMac; }
        public String getDeviceName() { return deviceName; }
        public long getBeginTimestampMs() { return beginTimestampMs; }
        public long getEndTimestampMs() { return endTimestampMs; }
    }

    public static class MokoPlugControlResult {
        private ProgressType progressType;
        private ArrayList<MokoPlugInfo> mokoPlugInfos;
        private MokoPlugException exception;

        public ProgressType getProgressType() { return progressType; }
        public void setProgressType(ProgressType progressType) { this.progressType = progressType; }
        public ArrayList<MokoPlugInfo> getMokoPlugInfos() { return mokoPlugInfos; }
        public void setMokoPlugInfos(ArrayList<MokoPlugInfo> mokoPlugInfos) { this.mokoPlugInfos = mokoPlugInfos; }
        public MokoPlugException getException() { return exception; }
        public void setException(MokoPlugException exception) { this.exception = exception; }

        public enum ProgressType {
            SEARCHING, FOUND, CONNECTING, CONNECTED, COMMAND_FINISHED, ERROR
        }

        public static class MokoPlugException {
            private final int exceptionType;
            private final String message;

            public MokoPlugException(int exceptionType, String message) {
                this.exceptionType = exceptionType;
                this.message = message;
            }
        }

        public static class CountdownInformation {
            private Object enabled;
            private Number value, remaining;

            public Object getEnabled() { return enabled; }
            public void setEnabled(Object enabled) { this.enabled = enabled; }
            public Number getValue() { return value; }
            public void setValue(Number value) { this.value = value; }
            public Number getRemaining() { return remaining; }
            public void setRemaining(Number remaining) { this.remaining = remaining; }
        }

        public static class MokoPlugInfo {
            private String name, mac;
            private Number consumption, current, voltage;
            private Object overloadState, switchState;
            private CountdownInformation countdown = new CountdownInformation();
            private int switchStateAfterBoot = -1;
            private boolean bleConnected;

            public String getName() { return name; }
            public void setName(String name) { this.name = name; }
            public String getMac() { return mac; }
            public void setMac(String mac) { this.mac = mac; }
            public Number getConsumption() { return consumption; }
            public void setConsumption(Number consumption) { this.consumption = consumption; }
            public Number getCurrent() { return current; }
            public void setCurrent(Number current) { this.current = current; }
            public Number getVoltage() { return voltage; }
            public void setVoltage(Number voltage) { this.voltage = voltage; }
            public Object getOverloadState() { return overloadState; }
            public void setOverloadState(Object overloadState) { this.overloadState = overloadState; }
            public Object getSwitchState() { return switchState; }
            public void setSwitchState(Object switchState) { this.switchState = switchState; }
            public CountdownInformation getCountdown() { return countdown; }
            public void setCountdown(CountdownInformation countdown) { this.countdown = countdown; }
            public int getSwitchStateAfterBoot() { return switchStateAfterBoot; }
            public void setSwitchStateAfterBoot(int switchStateAfterBoot) { this.switchStateAfterBoot = switchStateAfterBoot; }
            public boolean getBleConnected() { return bleConnected; }
            public void setBleConnected(boolean bleConnected) { this.bleConnected = bleConnected; }
        }
    }
}
