package com.Renrivo.android.slitte.data.model;

import android.os.Handler;
import android.os.Looper;

import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon;
import com.renrivo.android.utilities.ble.models.AirdentifyBase;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Collects the beacon events heard nearby: each beacon with its last event (enter, range, exit).
 * A beacon's event stays valid for the validity time given at construction.
 */
public class BeaconCollector {

    public interface CollectFinishedCallback {
        void onCollectFinished(Beacon[] beacons);
    }

    private final long validityMs;
    private final Map<String, Beacon> beacons = new LinkedHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private long lastUpdate;

    public BeaconCollector(long validityMs) {
        this.validityMs = validityMs;
    }

    /**
     * An enter or range event. A beacon that is already present keeps its event and gets the new
     * distance; a new (or left) beacon enters. Returns the beacon.
     */
    public synchronized Beacon onFoundBeacon(String id, Beacon.EventType eventType, AirdentifyBase.Type type, Double distance, Boolean update) {
        long now = System.currentTimeMillis();
        Beacon beacon = beacons.get(id);
        if (beacon != null && beacon.getEventType() != Beacon.EventType.EXIT.value && now - beacon.getUpdatedTimestamp() < validityMs) {
            if (eventType == Beacon.EventType.RANGE) {
                beacon.update(Beacon.EventType.values()[beacon.getEventType()], distance, now);
            } else {
                beacon.update(Beacon.EventType.values()[beacon.getEventType()], beacon.getDistance(), now);
            }
            return beacon;
        }
        beacon = new Beacon(id, eventType, distance, now);
        beacons.put(id, beacon);
        lastUpdate = now;
        return beacon;
    }

    /** The beacon leaves; returns it, or null when it was never heard. */
    public synchronized Beacon onLostBeacon(String id, AirdentifyBase.Type type, Boolean update) {
        Beacon beacon = beacons.get(id);
        if (beacon != null && beacon.getEventType() != Beacon.EventType.EXIT.value) {
            lastUpdate = System.currentTimeMillis();
            beacon.update(Beacon.EventType.EXIT, beacon.getDistance(), lastUpdate);
        }
        return beacon;
    }

    /**
     * Accepts a loss only when the beacon was not heard again within delayMs: then the callback
     * gets the left beacon, else null.
     */
    public void onLostBeaconDelayed(String id, AirdentifyBase.Type type, int delayMs, Function1<Beacon, Unit> callback) {
        final long lostAt = System.currentTimeMillis();
        handler.postDelayed(() -> {
            Beacon beacon;
            synchronized (this) {
                beacon = beacons.get(id);
                beacon = beacon != null && beacon.getUpdatedTimestamp() <= lostAt ? onLostBeacon(id, type, true) : null;
            }
            callback.invoke(beacon);
        }, delayMs);
    }

    /** How long to wait until no event came for collectIntervalMs; 0 or less when that is over. */
    public synchronized long getRemainingWaitTime(int collectIntervalMs) {
        return lastUpdate + collectIntervalMs - System.currentTimeMillis();
    }

    /** The beacons whose last event is still valid, or null when there are none. */
    public synchronized Beacon[] getValidBeacons() {
        long now = System.currentTimeMillis();
        List<Beacon> valid = new ArrayList<>();
        for (Beacon beacon : beacons.values()) {
            if (now - beacon.getUpdatedTimestamp() < validityMs) {
                valid.add(beacon);
            }
        }
        return valid.isEmpty() ? null : valid.toArray(new Beacon[0]);
    }

    /** The beacons of valid that are not among handled with the same event. */
    public Beacon[] getNewBeacons(Beacon[] handled, Beacon[] valid) {
        if (valid == null) {
            return null;
        }
        List<Beacon> fresh = new ArrayList<>();
        for (Beacon beacon : valid) {
            if (beacon != null && !contains(handled, beacon)) {
                fresh.add(beacon);
            }
        }
        return fresh.toArray(new Beacon[0]);
    }

    private static boolean contains(Beacon[] beacons, Beacon beacon) {
        if (beacons != null) {
            for (Beacon b : beacons) {
                if (b != null && b.getBeaconId().equals(beacon.getBeaconId()) && b.getEventType() == beacon.getEventType()) {
                    return true;
                }
            }
        }
        return false;
    }

    public Beacon[] addNewBeacons(Beacon[] handled, Beacon[] newBeacons) {
        List<Beacon> all = new ArrayList<>();
        if (handled != null) {
            all.addAll(java.util.Arrays.asList(handled));
        }
        all.addAll(java.util.Arrays.asList(newBeacons));
        return all.toArray(new Beacon[0]);
    }

    public String printBeaconIds(Beacon[] beacons) {
        StringBuilder ids = new StringBuilder();
        if (beacons != null) {
            for (Beacon beacon : beacons) {
                if (beacon != null) {
                    ids.append(beacon.getBeaconId()).append(' ').append(beacon.getEventTypeString()).append(", ");
                }
            }
        }
        return ids.toString();
    }

    public String printBeaconIds(BeaconLocationResponse[] responses) {
        StringBuilder ids = new StringBuilder();
        for (BeaconLocationResponse response : responses) {
            ids.append(response.beaconId).append(", ");
        }
        return ids.toString();
    }

    /**
     * After ms the callback gets the valid beacons, unless another event came in meanwhile (that
     * event's own countdown then reports).
     */
    public void startCallbackCountdown(int ms, long updatedTimestamp, CollectFinishedCallback callback) {
        handler.postDelayed(() -> {
            Beacon[] valid;
            synchronized (this) {
                if (lastUpdate > updatedTimestamp) {
                    return;
                }
                valid = getValidBeacons();
            }
            if (valid != null) {
                callback.onCollectFinished(valid);
            }
        }, ms);
    }
}
