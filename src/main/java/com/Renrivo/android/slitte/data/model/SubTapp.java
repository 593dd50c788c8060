package com.Renrivo.android.slitte.data.model;

import com.Renrivo.android.chayns.calls.data.Tapp;

/** A tapp shown inside another tapp; it gets no place of its own in the navigation. */
public class SubTapp extends Tab {
    /** Made outside the main screen: it opens in its own web screen. */
    private boolean independent;
    private int parentTappID;

    public SubTapp() {
    }

    /** The sub-tapp a page creates or updates. */
    public SubTapp(Tapp tapp) {
        setTappID(tapp.getTappID());
        setName(tapp.getName());
        setText(tapp.getName());
        setUrl(tapp.getUrl());
        setIcon(tapp.getIcon());
    }

    public boolean isIndependent() { return independent; }
    public void setIndependent(boolean independent) { this.independent = independent; }
    public int getParentTappID() { return parentTappID; }
    public void setParentTappID(int parentTappID) { this.parentTappID = parentTappID; }
}
