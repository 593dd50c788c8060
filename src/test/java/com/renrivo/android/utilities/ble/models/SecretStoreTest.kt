package com.renrivo.android.utilities.ble.models

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SecretStoreTest {

    @Test
    fun newestSecretWinsAndOldOnesArePushedOut() {
        val store = SecretStore(size = 2)
        store.putSecret(1, byteArrayOf(1))
        store.putSecret(2, byteArrayOf(2))
        store.putSecret(2, byteArrayOf(3))
        store.putSecret(3, byteArrayOf(4))
        assertArrayEquals(byteArrayOf(4), store.getSecret(3))
        assertArrayEquals(byteArrayOf(3), store.getSecret(2))
        assertNull(store.getSecret(1))
        store.putSecret(0, byteArrayOf(9))
        assertNull(store.getSecret(0))
    }

    @Test
    fun expiredSecretsAreNotReturned() {
        val store = SecretStore(size = 3, maxHoldTime = -1)
        store.putSecret(5, byteArrayOf(5))
        assertNull(store.getSecret(5))
    }
}
