package com.renrivo.labs.vianslock.VendorProtocol.Models;

/** The key data a lock reply carries (see ViansLockDecryption.resolveOpenDoorOrPierData). */
public class NELKeyBean {
    private String indexString;
    private String keyPwd;
    private int featureFlag;
    private int immediate;
    private String keyCate;
    private String empowerId;
    private boolean admin;
    private String identifier;
    private String keyUid;
    private String chipId;
    private int keyBatV;
    private Integer authorizationTimes;
    private Integer lockAuthorizationTimes;
    private int openTypeMode;
    private String keyName;

    public String getIndexString() { return indexString; }
    public void setIndexString(String indexString) { this.indexString = indexString; }
    public String getKeyPwd() { return keyPwd; }
    public void setKeyPwd(String keyPwd) { this.keyPwd = keyPwd; }
    public int getFeatureFlag() { return featureFlag; }
    public void setFeatureFlag(int featureFlag) { this.featureFlag = featureFlag; }
    public int getImmediate() { return immediate; }
    public void setImmediate(int immediate) { this.immediate = immediate; }
    public String getKeyCate() { return keyCate; }
    public void setKeyCate(String keyCate) { this.keyCate = keyCate; }
    public String getEmpowerId() { return empowerId; }
    public void setEmpowerId(String empowerId) { this.empowerId = empowerId; }
    public boolean isAdmin() { return admin; }
    public void setAdmin(boolean admin) { this.admin = admin; }
    public String getIdentifier() { return identifier; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    public String getKeyUid() { return keyUid; }
    public void setKeyUid(String keyUid) { this.keyUid = keyUid; }
    public String getChipId() { return chipId; }
    public void setChipId(String chipId) { this.chipId = chipId; }
    public int getKeyBatV() { return keyBatV; }
    public void setKeyBatV(int keyBatV) { this.keyBatV = keyBatV; }
    public Integer getAuthorizationTimes() { return authorizationTimes; }
    public void setAuthorizationTimes(Integer authorizationTimes) { this.authorizationTimes = authorizationTimes; }
    public Integer getLockAuthorizationTimes() { return lockAuthorizationTimes; }
    public void setLockAuthorizationTimes(Integer lockAuthorizationTimes) { this.lockAuthorizationTimes = lockAuthorizationTimes; }
    public int getOpenTypeMode() { return openTypeMode; }
    public void setOpenTypeMode(int openTypeMode) { this.openTypeMode = openTypeMode; }
    public String getKeyName() { return keyName; }
    public void setKeyName(String keyName) { this.keyName = keyName; }
}
