package com.Renrivo.android.slitte.ble

import android.bluetooth.BluetoothAdapter
import android.os.Looper
import android.os.ParcelUuid
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.service.SingletonServiceManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothGattServer
import org.robolectric.shadow.api.Shadow

@RunWith(RobolectricTestRunner::class)
class AutostartBleServerServiceTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    @After
    fun noKey() {
        SlitteApp.setupKey = null
        SingletonServiceManager.autostartBleServerService = false
    }

    /** Starts the service as Android does and waits for its worker (initialise, 1 s, advertise). */
    private fun start(): AutostartBleServerService {
        val service = Robolectric.buildService(AutostartBleServerService::class.java).create().startCommand(0, 1).get()
        val until = System.currentTimeMillis() + 5000
        while (!SingletonServiceManager.autostartBleServerService && System.currentTimeMillis() < until) Thread.sleep(50)
        shadowOf(Looper.getMainLooper()).idle()
        return service
    }

    @Test
    fun advertisesTheServiceOfTheSetupKeyAndJoinsTheNetworkAPeerWrites() {
        SlitteApp.setupKey = "ab12CD"
        val service = start()
        // the watchdog switched Bluetooth on and advertises the service UUID
        assertTrue(adapter.isEnabled)
        val data = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertEquals(listOf(ParcelUuid.fromString(SlitteApp.bleServiceUuid())), data.serviceUuids)

        val gatt = service.bleGattService.javaClass.getDeclaredField("gattServer").apply { isAccessible = true }
            .get(service.bleGattService) as android.bluetooth.BluetoothGattServer
        val write = gatt.services.single().getCharacteristic(BLEServer.WIFI_CONNECT)
        val peer = adapter.getRemoteDevice("00:11:22:33:44:55")
        val shadowGatt = Shadow.extract<ShadowBluetoothGattServer>(gatt)
        shadowGatt.notifyOnCharacteristicWriteRequest(peer, 1, write, false, true, 0,
            """{"ssid":"Office","encryptionType":2,"key":"secret"}""".toByteArray())
        val networkId = String(shadowGatt.responses.single()).toInt()
        assertTrue(networkId >= 0)
        // a request longer than one write comes in prepared parts and is joined once executed
        val request = """{"ssid":"Office","encryptionType":2,"key":"a longer secret"}""".toByteArray()
        shadowGatt.notifyOnCharacteristicWriteRequest(peer, 2, write, true, true, 0, request.copyOfRange(0, 20))
        shadowGatt.notifyOnCharacteristicWriteRequest(peer, 3, write, true, true, 20, request.copyOfRange(20, request.size))
        shadowGatt.gattServerCallback.onExecuteWrite(peer, 4, true)
        assertTrue(String(shadowGatt.responses.last()).toInt() >= 0)

        service.onDestroy()
        assertFalse(SingletonServiceManager.autostartBleServerService)
        assertTrue(shadowGatt.isClosed)
    }

    @Test
    fun withoutASixCharacterSetupKeyNothingIsServedOrAdvertised() {
        SlitteApp.setupKey = "abc"
        val service = start()
        assertFalse(adapter.isEnabled)
        assertEquals(null, service.bleGattService.javaClass.getDeclaredField("gattServer").apply { isAccessible = true }.get(service.bleGattService))
    }
}
