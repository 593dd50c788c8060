package com.Renrivo.android.slitte.manager;

import android.util.SparseArray;

import com.Renrivo.android.slitte.data.model.SubTapp;

/** The sub-tapps the pages created (createOrUpdateSubTapp), by tapp id, while the app runs. */
public final class SubTappManager {
    private static final SubTappManager INSTANCE = new SubTappManager();
    private final SparseArray<SubTapp> subTapps = new SparseArray<>();

    private SubTappManager() {
    }

    public static SubTappManager getINSTANCE() {
        return INSTANCE;
    }

    /** Adds the sub-tapp, or replaces the one with its id. */
    public synchronized void addSubTapp(SubTapp subTapp) {
        subTapps.put(subTapp.getTappID(), subTapp);
    }

    public synchronized SubTapp getSubTapp(int tappID) {
        return subTapps.get(tappID);
    }

    public synchronized void removeSubTapp(int tappID) {
        subTapps.remove(tappID);
    }
}
