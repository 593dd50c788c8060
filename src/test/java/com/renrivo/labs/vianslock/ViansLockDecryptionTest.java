package com.renrivo.labs.vianslock;

import static com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockDecryption.getErrorCodeByResultStr;
import static com.renrivo.labs.vianslock.VendorProtocol.Cryptography.ViansLockDecryption.resolveOpenDoorOrPierData;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrivo.labs.vianslock.VendorProtocol.Models.NELKeyBean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViansLockDecryptionTest {
    private static final String CHIP = "C0FFEE000000000000000001";
    private static final String UID = "U00000000000000000000042";

    @Test
    public void errorMarkersGiveTheirCodes() {
        assertEquals(5001, getErrorCodeByResultStr("FAILELSE").getErrorCode());
        assertEquals(5001, getErrorCodeByResultStr("xfails").getErrorCode());
        assertEquals(5003, getErrorCodeByResultStr("FAILM").getErrorCode());
        assertEquals(7511, getErrorCodeByResultStr("2NFCPAIRFAIL").getErrorCode());
        assertEquals(5006, getErrorCodeByResultStr("FAILX").getErrorCode());
        assertEquals("ReciverDataError", getErrorCodeByResultStr("FAIL").getErrorMessage());
        assertNull(getErrorCodeByResultStr("PSUCC"));
    }

    @Test
    public void openDoorReplyGivesKeyData() {
        // after the marker: chip id (24), battery digit, timeout (2 hex), index char, key category, granting uid (24), 3 index chars
        String slice = CHIP + "3" + "1A" + "7" + "1" + UID + "abc";
        NELKeyBean key = resolveOpenDoorOrPierData("HEAD@@@" + slice + "PSUCC" + "xx123", false, UID);

        assertEquals(CHIP, key.getChipId());
        assertEquals(3, key.getKeyBatV());
        assertEquals(0x1A, (int) key.getAuthorizationTimes());
        assertEquals("007abc", key.getIndexString());
        assertEquals("1", key.getKeyCate());
        assertEquals(UID, key.getEmpowerId());
        assertTrue(key.isAdmin());
        assertEquals("123", key.getIdentifier());
        assertFalse(resolveOpenDoorOrPierData("HEAD@@@" + slice + "PSUCC", false, "other").isAdmin());
        assertNull(resolveOpenDoorOrPierData(slice + "SUCC", false, UID));
        assertNull(resolveOpenDoorOrPierData("PSUCC", false, UID));
    }
}
