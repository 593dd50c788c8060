package com.renrivo.android.utilities.ble.models

/**
 * Class to hold up to [size] secrets identified by their ble id. When new secrets are put in there, the old ones get pushed out.
 * There is an upper limit how long secrets were allowed to be hold in [maxHoldTime] milliseconds .
 *
 * @param size the number of secrets which should be hold at most
 * @param maxHoldTime the maximum number of milliseconds a secrets is allowed to be is hold, before its removed
 */
internal class SecretStore(
    size: Int = 5,
    private val maxHoldTime: Long = 1 * 60 * 1000
) {

    /**
     * An id of 0 marks an empty slot; the array is pre-filled with these, so it always holds
     * exactly size entries.
     */
    private inner class Secret(
        val id: Byte = 0,
        val secret: ByteArray? = null,
        val maxHoldTime: Long = 1 * 60 * 1000
    ) {

        var created = System.currentTimeMillis()

        fun outdated(): Boolean {
            // Empty slots never expire, so they are never replaced by more empty slots.
            if (id == 0.toByte()) return false
            return System.currentTimeMillis() - created > maxHoldTime
        }

        override fun toString(): String {
            return "Secret(bleId=$id, secret=${secret?.contentToString()}, created=$created)"
        }

    }

    private val secrets = Array(size) { Secret() }

    /**
     * Save a new [secret] with its [id]. This secret will be added in front of the list, older ones will be pushed out.
     * If the [id] is 0 it won't be added.
     */
    @Synchronized
    fun putSecret(id: Byte, secret: ByteArray) {
        // Id 0 is reserved for empty slots, so it can never be stored.
        if (id == 0.toByte()) return
        // Shifts entries one place toward the end and drops the last one. With size 5, index 4
        // receives what was at index 3. Expired entries become empty slots as they move.
        for (i in (secrets.size - 1) downTo 1) {
            val index = i - 1
            val arrayEntry = secrets[index]
            secrets[i] = if (arrayEntry.outdated()) {
                Secret()
            } else {
                arrayEntry
            }
        }
        secrets[0] = Secret(id, secret, maxHoldTime)
    }

    @Synchronized
    fun getSecret(id: Byte): ByteArray? {
        if (id == 0.toByte()) return null
        for (i in secrets.indices) {
            val arrayEntry = secrets[i]
            // Expired entries are cleared before the lookup, so a secret older than maxHoldTime is
            // never returned.
            if (arrayEntry.outdated()) secrets[i] = Secret()
        }
        // The newest entry sits at index 0, so for duplicate ids the most recent secret wins.
        for (secret in secrets) {
            if (secret.id == id) {
                return secret.secret
            }
        }
        return null
    }

    override fun toString(): String {
        return "SecretStore(secrets=${secrets.contentToString()})"
    }

}
