package com.Renrivo.android.sdk.login.tobit.models;

import java.util.ArrayList;

/** The logged-in session: the person's name and id, access groups and guarded accounts. */
public class TobitSession {
    private String firstName;
    private String lastName;
    private int tobitUserId;
    private ArrayList<UACGroup> uacGroups;
    private ArrayList<GuardedAccount> guardedAccounts;

    public String getFirstName() { return firstName; }
    public String getLastName() { return lastName; }
    public int getTobitUserId() { return tobitUserId; }
    public ArrayList<UACGroup> getUacGroups() { return uacGroups; }
    public void setUacGroups(ArrayList<UACGroup> uacGroups) { this.uacGroups = uacGroups; }
    public ArrayList<GuardedAccount> getGuardedAccounts() { return guardedAccounts; }
}
