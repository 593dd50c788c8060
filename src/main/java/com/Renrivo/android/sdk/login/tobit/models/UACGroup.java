package com.Renrivo.android.sdk.login.tobit.models;

/** A user-access group the logged-in person belongs to. */
public class UACGroup {
    private final int groupID;
    private final String groupName;
    private final boolean active;

    public UACGroup(int groupID, String groupName, boolean active) {
        this.groupID = groupID;
        this.groupName = groupName;
        this.active = active;
    }

    public int getGroupID() { return groupID; }
    public String getGroupName() { return groupName; }
    public boolean isActive() { return active; }
}
