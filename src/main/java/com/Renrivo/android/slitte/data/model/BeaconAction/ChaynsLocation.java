package com.Renrivo.android.slitte.data.model.BeaconAction;

/** A chayns site (and optionally a tapp of it) that a beacon opens. */
public class ChaynsLocation {
    public String siteId;
    public Integer tappId;
}
