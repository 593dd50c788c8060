package com.Renrivo.android.c2dm;

import com.Renrivo.android.chayns.calls.data.push.JsonPushEventModel;
import com.Renrivo.android.slitte.json.push.JsonPushKeyModel;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The pushes received while the app runs, and how many push notifications are shown. */
public final class C2DMMessageManager {
    private static final C2DMMessageManager INSTANCE = new C2DMMessageManager();
    private final List<JsonPushKeyModel> notifications = new ArrayList<>();
    private int notificationCounter;

    private C2DMMessageManager() {
    }

    public static C2DMMessageManager getInstance() {
        return INSTANCE;
    }

    public synchronized List<JsonPushKeyModel> getAllNotifications() {
        return new ArrayList<>(notifications);
    }

    public synchronized void addPushMessages(JsonPushKeyModel push) {
        notifications.add(push);
    }

    /** The pushes for a tapp, as the page gets them; they are taken out of the list. */
    public synchronized ArrayList<JsonPushEventModel> getAndRemoveGroupedNotifications(String tappId) {
        ArrayList<JsonPushEventModel> events = new ArrayList<>();
        for (Iterator<JsonPushKeyModel> it = notifications.iterator(); it.hasNext(); ) {
            JsonPushKeyModel push = it.next();
            if (push.getTp1() != null && tappId.equals(push.getTp1().getTappId())) {
                JsonPushEventModel event = new JsonPushEventModel();
                event.setPush(push);
                events.add(event);
                it.remove();
            }
        }
        return events;
    }

    public synchronized void addNotificationCounter() {
        notificationCounter++;
    }

    public synchronized void clearNotificationCounter() {
        notificationCounter = 0;
    }

    public synchronized int getNotificationCounter() {
        return notificationCounter;
    }
}
