package com.Renrivo.android.slitte.utils.events;

import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The app's two Otto buses (app events, notification events). Posts from any thread are delivered on the main
 * thread, where the subscribers (activities, fragments) live.
 */
public final class EventBus extends Bus {
    private static final EventBus INSTANCE = new EventBus();
    private static final EventBus NOTIFICATION_INSTANCE = new EventBus();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private EventBus() {
        super(ThreadEnforcer.ANY);
    }

    public static EventBus getInstance() {
        return INSTANCE;
    }

    public static EventBus getNotificationInstance() {
        return NOTIFICATION_INSTANCE;
    }

    @Override
    public void post(Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) super.post(event);
        else mainHandler.post(() -> super.post(event));
    }
}
