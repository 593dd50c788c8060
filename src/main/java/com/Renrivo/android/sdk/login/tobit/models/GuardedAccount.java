package com.Renrivo.android.sdk.login.tobit.models;

/** A person the logged-in user looks after, with that person's own token once fetched. */
public class GuardedAccount {
    private String personId;
    private String firstname;
    private String lastname;
    private transient GuardedAccountData guardedAccountData;
    private transient WebTokenData webTokenData;

    public String getPersonId() { return personId; }
    public String getFirstname() { return firstname; }
    public String getLastname() { return lastname; }
    public GuardedAccountData getGuardedAccountData() { return guardedAccountData; }
    public void setGuardedAccountData(GuardedAccountData data) { guardedAccountData = data; }
    public WebTokenData getWebTokenData() { return webTokenData; }
    public void setWebTokenData(WebTokenData data) { webTokenData = data; }
}
