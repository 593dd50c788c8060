package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;

import com.Renrivo.android.chayns.calls.data.Callback;

/** The header buttons that tapp pages set, one per tapp; the header shows the current tapp's button. */
public class ActionBarWebButtonManager {
    private static ActionBarWebButtonManager instance;
    private final SparseArray<WebButtonDataHolder> items = new SparseArray<>();

    public static synchronized ActionBarWebButtonManager getInstance() {
        if (instance == null) instance = new ActionBarWebButtonManager();
        return instance;
    }

    public synchronized void putItem(int tappId, WebButtonDataHolder holder) {
        items.put(tappId, holder);
    }

    public synchronized void removeItem(int tappId) {
        items.remove(tappId);
    }

    public synchronized WebButtonDataHolder getItem(int tappId) {
        return items.get(tappId);
    }

    /** A page's header button: its name and what a click answers. */
    public static class WebButtonDataHolder {
        public final String name;
        public final Callback<Void> callback;

        public WebButtonDataHolder(String name, Callback<Void> callback) {
            this.name = name;
            this.callback = callback;
        }
    }
}
