package com.renrivo.utilities.helper

import java.nio.ByteBuffer
import java.security.MessageDigest
import java.util.UUID

object Generate {
    /** The name-based UUID of [name] in [namespace]: RFC 4122 version 5 (SHA-1), the one the RFC prefers. */
    @JvmStatic
    fun generateUUID(namespace: UUID, name: String): UUID {
        val digest = MessageDigest.getInstance("SHA-1")
        digest.update(ByteBuffer.allocate(16).putLong(namespace.mostSignificantBits).putLong(namespace.leastSignificantBits).array())
        val hash = digest.digest(name.toByteArray(Charsets.UTF_8))
        hash[6] = (hash[6].toInt() and 0x0f or 0x50).toByte()
        hash[8] = (hash[8].toInt() and 0x3f or 0x80).toByte()
        val bytes = ByteBuffer.wrap(hash)
        return UUID(bytes.long, bytes.long)
    }
}
