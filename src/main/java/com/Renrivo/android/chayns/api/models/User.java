/*
 * Read-only holder of a user's groups, image, push settings, language, guarded accounts and one
 * flag; with no setters or constructor, its fields keep their defaults (null, false) unless set by
 * means outside this class.
 */
package com.Renrivo.android.chayns.api.models;

import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount;
import com.Renrivo.android.sdk.login.tobit.models.UACGroup;

import java.util.ArrayList;
import java.util.List;

public class User {

    private ArrayList<UACGroup> uacGroups;
    private Image image;
    private List<PushSetting> pushSettings;
    private String language;
    private boolean requestDavidWebAccess;
    private List<GuardedAccount> guardedAccounts;

    /**
     * Returns the stored list itself, not a copy, as the other list getters do, so a caller's
     * changes show up in this object.
     */
    public ArrayList<UACGroup> getUacGroups() {
        return uacGroups;
    }

    public Image getImage() {
        return image;
    }

    public List<PushSetting> getPushSettings() {
        return pushSettings;
    }

    public String getLanguage() {
        return language;
    }

    public boolean isRequestDavidWebAccess() {
        return requestDavidWebAccess;
    }

    public List<GuardedAccount> getGuardedAccounts() {
        return guardedAccounts;
    }
}
