package com.Renrivo.android.sdk.login.tobit.models;

import java.util.ArrayList;

/** The logged-in session: the person's access groups and guarded accounts. */
public class TobitSession {
    private ArrayList<UACGroup> uacGroups;
    private ArrayList<GuardedAccount> guardedAccounts;

    public ArrayList<UACGroup> getUacGroups() { return uacGroups; }
    public void setUacGroups(ArrayList<UACGroup> uacGroups) { this.uacGroups = uacGroups; }
    public ArrayList<GuardedAccount> getGuardedAccounts() { return guardedAccounts; }
}
