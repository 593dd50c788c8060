package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The backend's answers of the last minute, by beacon and event, so a beacon heard again is not sent again. */
public class BeaconResponseCache {
    private static final long VALIDITY_MS = 60_000;
    private static final Map<String, BeaconLocationResponse> responses = new HashMap<>();
    private static final Map<String, Long> received = new HashMap<>();

    private static String key(String beaconId, int eventType) {
        return beaconId + "/" + eventType;
    }

    public static synchronized void put(BeaconLocationResponse[] answers) {
        long now = System.currentTimeMillis();
        for (BeaconLocationResponse answer : answers) {
            String key = key(answer.beaconId, answer.eventType);
            responses.put(key, answer);
            received.put(key, now);
        }
    }

    /** The cached answers of all the beacons, or null when one of them has none. */
    public BeaconLocationResponse[] checkAllBeaconsAreCached(Beacon[] beacons) {
        synchronized (BeaconResponseCache.class) {
            return cached(beacons);
        }
    }

    private static BeaconLocationResponse[] cached(Beacon[] beacons) {
        long now = System.currentTimeMillis();
        List<BeaconLocationResponse> cached = new ArrayList<>();
        for (Beacon beacon : beacons) {
            String key = key(beacon.getBeaconId(), beacon.getEventType());
            Long at = received.get(key);
            if (at == null || now - at > VALIDITY_MS) {
                return null;
            }
            cached.add(responses.get(key));
        }
        return cached.toArray(new BeaconLocationResponse[0]);
    }
}
