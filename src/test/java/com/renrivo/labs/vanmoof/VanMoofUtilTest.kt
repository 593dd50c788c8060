package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.ModuleType
import com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VanMoofUtilTest {
    private val key = "000102030405060708090a0b0c0d0e0f"
    private val data = ByteArray(32) { it.toByte() }

    private fun errorOf(block: () -> Unit): ProgressErrorType? =
        try { block(); null } catch (e: DeviceException) { e.exceptionType }

    @Test
    fun encryptDecryptRoundTripAndKeyHandling() {
        val encrypted = VanMoofUtil.encrypt(key, data)
        assertFalse(encrypted.contentEquals(data))
        assertArrayEquals(data, VanMoofUtil.decrypt(key, encrypted))
        // a 17-byte key drops its first byte, a short key is left-padded with zero bytes
        assertArrayEquals(encrypted, VanMoofUtil.encrypt("ff$key", data))
        assertArrayEquals(VanMoofUtil.encrypt("0000000000000000000000000000abcd", data), VanMoofUtil.encrypt("abcd", data))

        assertEquals(ProgressErrorType.INVALID_PARAMETER, errorOf { VanMoofUtil.decrypt("abcd", encrypted) })
        assertEquals(ProgressErrorType.DECRYPT_ERROR, errorOf { VanMoofUtil.decrypt(key, ByteArray(5)) })
        assertEquals(ProgressErrorType.ENCRYPT_ERROR, errorOf { VanMoofUtil.encrypt(key, ByteArray(5)) })
    }

    @Test
    fun authKeyUserKeyIdAndShiftingPoints() {
        val command = DeviceCommand(ModuleType.PsLock, null, null, arrayOf(VanMoofUtil.readModuleStateAction, DeviceAction(300, 7, "authKey")))
        assertEquals("authKey", VanMoofUtil.getAuthKey(command))
        assertEquals(7, VanMoofUtil.getUserKeyId(command))
        assertNull(VanMoofUtil.getAuthKey(DeviceCommand(ModuleType.PsLock, null, null, arrayOf(VanMoofUtil.wakeUpAction))))

        val points = ShiftingPoints(12f, 18f, 23.5f)
        assertEquals(points, VanMoofUtil.getExpectedShiftingPoints(VanMoofUtil.getShiftingPointsUpdateAction(points)))
        assertNull(VanMoofUtil.getExpectedShiftingPoints(VanMoofUtil.wakeUpAction))
        assertEquals(ProgressErrorType.INVALID_PARAMETER, errorOf { VanMoofUtil.getExpectedShiftingPoints(DeviceAction(107, null, "")) })
    }
}
