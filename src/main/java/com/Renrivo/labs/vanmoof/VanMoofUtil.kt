/*
 * Encrypts and decrypts raw byte blocks with AES in ECB mode, using a key given as a hex string.
 * Reads the key string and key id carried by a DeviceCommand's actions, converts between bytes,
 * ints and strings, and builds or parses shifting-point actions as JSON. encrypt and decrypt both
 * go through doCryption, which adjusts the key length, and both wrap any failure in a
 * DeviceException. isDecryptionPossible checks the block-size precondition that decrypt relies on.
 * The shifting-point pair round-trips a ShiftingPoints object through BaseUtil.gson.
 */
package com.renrivo.labs.vanmoof

import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceAction
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.DeviceCommand
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.Exception.DeviceException
import com.renrivo.labs.deviceControlLibrary.DeviceCmd.ProgressErrorType
import com.renrivo.labs.deviceControlLibrary.Util.BaseUtil
import com.renrivo.labs.deviceControlLibrary.Util.LogUtil
import com.renrivo.labs.vanmoof.VanMoofResponse.ShiftingPoints

import java.nio.ByteBuffer
import java.nio.ByteOrder

import javax.crypto.Cipher
import javax.crypto.spec.SecretKeySpec

class VanMoofUtil {
    companion object {
        private val TAG = BaseUtil.createTag(VanMoofUtil::class.java)

        private const val cryptInstance = "AES/ECB/NoPadding"
        private const val cryptAlgorithm = "AES"

        /**
         * Only decrypt enforces this length. encrypt passes any key string on to doCryption.
         */
        val CRYPT_KEY_SIZE = 32 // 32 characters
        private const val AES_BLOCK_SIZE = 16
        private const val AUTH_KEY_SIZE = 16

        val readModuleStateAction = DeviceAction(105, -1)
        val wakeUpAction = DeviceAction(105, 0)

        // ###################################################################################################################
        // ###########                                                                                             ###########
        // ###########                               GSON                                                          ###########
        // ###########                                                                                             ###########
        // ###################################################################################################################

        fun registerGsonTypeAdapters() {
            BaseUtil.rebuildPrettyGson()
        }

        // ###################################################################################################################
        // ###########                                                                                             ###########
        // ###########                               CRYPTION                                                      ###########
        // ###########                                                                                             ###########
        // ###################################################################################################################

        fun encrypt(encryptKey: String, data: ByteArray): ByteArray {
            // Any exception from key parsing, cipher setup or doFinal becomes an ENCRYPT_ERROR
            // carrying the data length and the original message. The stack trace is printed first.
            try {
                return doCryption(encryptKey, Cipher.ENCRYPT_MODE, data)
            } catch (e: Exception) {
                e.printStackTrace()

                throw DeviceException(ProgressErrorType.ENCRYPT_ERROR, "data-length: " + data.size + ", error: " + e.message)
            }
        }

        fun decrypt(decryptKey: String, data: ByteArray): ByteArray {
            // This check sits outside the try, so a wrong-length key surfaces as INVALID_PARAMETER
            // instead of being reported as DECRYPT_ERROR.
            if (decryptKey.length != CRYPT_KEY_SIZE) throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "decrypt key has not " + CRYPT_KEY_SIZE + " chars (length: " + decryptKey.length + ")")
            try {
                return doCryption(decryptKey, Cipher.DECRYPT_MODE, data)
            } catch (e: Exception) {
                e.printStackTrace()

                throw DeviceException(ProgressErrorType.DECRYPT_ERROR, "data-length: " + data.size + ", error: " + e.message)
            }
        }

        private fun doCryption(cryptKey: String, cryptMode: Int, data: ByteArray): ByteArray {
            var _key = BaseUtil.hexStringToByteArray(cryptKey)

            LogUtil.v(TAG, "doCryption, cryptMode: $cryptMode, _key-size: " + _key.size)

            // A 17-byte key has its first byte dropped to leave exactly 16 bytes.
            if (_key.size == AES_BLOCK_SIZE + 1) {
                _key = _key.copyOfRange(1, _key.size)
            } else if (_key.size < AES_BLOCK_SIZE) {
                // left-pad short keys with zero bytes up to the AES block size
                val aes128key = ByteArray(AES_BLOCK_SIZE)

                // Right-aligns the key inside 16 zero bytes. For example, a 12-byte key gives
                // offset 4: bytes 0 to 3 stay zero, and key bytes 0 to 11 land at positions 4 to
                // 15.
                val offset = AES_BLOCK_SIZE - _key.size
                var i = offset
                while (i < AES_BLOCK_SIZE) {
                    aes128key[i] = _key[i - offset]
                    ++i
                }

                _key = aes128key
            }

            // Keys of any other length are used unchanged. With NoPadding, data whose length is
            // not a multiple of 16 makes doFinal throw, and the caller wraps that exception.
            val cipher = Cipher.getInstance(cryptInstance)
            val keySpec = SecretKeySpec(_key, cryptAlgorithm)
            cipher.init(cryptMode, keySpec)
            return cipher.doFinal(data)
        }

        /**
         * Mirrors the NoPadding block rule that doCryption depends on. A null array gives false,
         * and an empty array gives true because 0 % 16 == 0.
         */
        fun isDecryptionPossible(data: ByteArray?): Boolean {
            if (data == null) return false
            return data.size % AES_BLOCK_SIZE == 0
        }

        /**
         * Returns the stringValue of the first action whose type is 300, which may itself be null.
         * It returns null when no action matches.
         */
        fun getAuthKey(deviceCommand: DeviceCommand): String? {
            for (action in deviceCommand.actions) {
                if (action.type != null) {
                    when (action.type!!) {
                        300 -> return action.stringValue
                    }
                }
            }

            return null
        }

        /**
         * Looks at the same first type-300 action as getAuthKey but returns its int value, so the
         * key string and the id come from one action.
         */
        fun getUserKeyId(deviceCommand: DeviceCommand): Int? {
            for (action in deviceCommand.actions) {
                if (action.type != null) {
                    when (action.type!!) {
                        300 -> return action.value
                    }
                }
            }

            return null
        }

        // ###################################################################################################################
        // ###########                                                                                             ###########
        // ###########                               UTIL                                                          ###########
        // ###########                                                                                             ###########
        // ###################################################################################################################

        fun toIntLittleEndian(bArr: ByteArray): Int {
            // Reads the first four bytes, least significant first: [1, 0, 0, 0] gives 1. Fewer
            // than four bytes throws BufferUnderflowException, and any extra bytes are ignored.
            return ByteBuffer.wrap(bArr).order(ByteOrder.LITTLE_ENDIAN).int
        }

        fun toAsciiString(bArr: ByteArray): String {
            // Decodes as UTF-8, which leaves pure ASCII bytes unchanged. Malformed sequences
            // become replacement characters rather than throwing.
            return String(bArr, Charsets.UTF_8)
        }

        // ###################################################################################################################
        // ###########                                                                                             ###########
        // ###########                               Shifting point Actions                                        ###########
        // ###########                                                                                             ###########
        // ###################################################################################################################

        fun getShiftingPointsUpdateAction(points: ShiftingPoints): DeviceAction {
            // Carries the points only as JSON in stringValue, with a null int value;
            // getExpectedShiftingPoints reads them back from there.
            return DeviceAction(107, null, BaseUtil.gson.toJson(points))
        }

        /**
         * Actions of any other type give null. A type-107 action with a null or empty string
         * throws INVALID_PARAMETER instead of returning null.
         */
        fun getExpectedShiftingPoints(action: DeviceAction): ShiftingPoints? {
            return when (action.type) {
                107 -> {
                    val stringValue = action.stringValue

                    if (stringValue.isNullOrEmpty()) {
                        throw DeviceException(ProgressErrorType.INVALID_PARAMETER, "no stringValue for updating shiftingPoints")
                    }

                    BaseUtil.gson.fromJson(action.stringValue, ShiftingPoints::class.java)
                }
                else -> null
            }
        }

        fun toByteArray(i: Int): ByteArray {
            // Big-endian, the opposite byte order to toIntLittleEndian: 258 gives [0, 0, 1, 2],
            // and -1 gives four bytes of 0xFF.
            return byteArrayOf((i shr 24 and 255).toByte(), (i shr 16 and 255).toByte(), (i shr 8 and 255).toByte(), (i and 255).toByte())
        }
    }
}
