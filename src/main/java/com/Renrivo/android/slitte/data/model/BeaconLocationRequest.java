package com.Renrivo.android.slitte.data.model;

import java.util.Arrays;
import java.util.List;

/** What the beacon backend is sent: why the beacons are sent and the beacons with their events. */
public class BeaconLocationRequest {

    public enum Trigger {
        /** Collected after the screen was turned on. */
        DISPLAY_ON,
        /** Collected by the background search a page started. */
        CHAYNS_CALL
    }

    private final Trigger trigger;
    private final List<Beacon> beacons;

    public BeaconLocationRequest(Trigger trigger, Beacon[] beacons) {
        this.trigger = trigger;
        this.beacons = Arrays.asList(beacons);
    }

    /** A beacon's last event. */
    public static class Beacon {
        public enum EventType {
            ENTER(0), EXIT(1), RANGE(2);

            public final int value;

            EventType(int value) {
                this.value = value;
            }
        }

        private final String beaconId;
        private int eventType;
        private long updatedTimestamp;
        private double distance;

        public Beacon(String beaconId, EventType eventType, double distance, long updatedTimestamp) {
            this.beaconId = beaconId;
            update(eventType, distance, updatedTimestamp);
        }

        void update(EventType eventType, double distance, long updatedTimestamp) {
            this.eventType = eventType.value;
            this.distance = distance;
            this.updatedTimestamp = updatedTimestamp;
        }

        public String getBeaconId() {
            return beaconId;
        }

        public int getEventType() {
            return eventType;
        }

        public long getUpdatedTimestamp() {
            return updatedTimestamp;
        }

        public double getDistance() {
            return distance;
        }

        public String getEventTypeString() {
            return EventType.values()[eventType].name();
        }
    }
}
