/* Stand-in for Google Pay (com.google.android.gms:play-services-wallet, not served): billing is not rebuilt; it answers unavailable/unpaid. */
package com.google.android.gms.identity.intents.model;

public class UserAddress {
    public String getName() { return null; }
    public String getAddress1() { return null; }
    public String getAddress2() { return null; }
    public String getAddress3() { return null; }
    public String getAddress4() { return null; }
    public String getAddress5() { return null; }
    public String getAdministrativeArea() { return null; }
    public String getLocality() { return null; }
    public String getCountryCode() { return null; }
    public String getPostalCode() { return null; }
    public String getSortingCode() { return null; }
    public String getPhoneNumber() { return null; }
    public boolean isPostBox() { return false; }
    public String getCompanyName() { return null; }
    public String getEmailAddress() { return null; }
}
