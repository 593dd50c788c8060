package com.renrivo.android.utilities.ble

import android.app.Activity
import android.bluetooth.BluetoothManager
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.Renrivo.android.slitte.util.ServerSetting
import com.google.android.gms.nearby.messages.BleSignal
import com.google.android.gms.nearby.messages.Distance
import com.google.android.gms.nearby.messages.MessagesClient
import com.renrivo.android.utilities.ble.models.AirdentifyBase
import com.renrivo.javaLogger.Log
import com.renrivo.javaLogger.LogBundle
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BleManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val adapter = context.getSystemService(BluetoothManager::class.java).adapter
    private val errors = mutableListOf<String?>()

    @Before
    fun captureLog() = BleManager.setLogger(object : Log.LogInstance() {
        override fun log(bundle: LogBundle) {
            if (bundle.level == Log.ERROR) errors += bundle.message
        }
    })

    @Test
    fun tryGetRefusesWithoutAGrantedLicence() {
        assertNull(BleManager.tryGet(context, null))
        assertTrue(errors.last()!!.startsWith("No licence key"))
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            try {
                assertNull(BleManager.tryGet(context, "some-key"))
            } finally {
                System.clearProperty(ServerSetting.PROPERTY)
            }
        }
        assertEquals("Licence refused by the licence server (403)", errors.last())
    }

    @Test
    fun personAdvertisingCarriesThePersonId() {
        val results = mutableListOf<String>()
        val result = object : BleMangerResult {
            override fun onSuccess() {
                results += "started"
            }

            override fun onError(message: String, throwable: Throwable) {
                results += message
            }
        }
        val manager = BleManager(context)
        manager.startAirdentifyPersonAdvertising("123-45678", result)
        assertEquals(listOf("Bluetooth LE advertising is not available"), results)

        shadowOf(adapter).setEnabled(true)
        manager.startAirdentifyPersonAdvertising("123-45678", result)
        val data = shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData
        assertArrayEquals("123-45678".toByteArray(), data.serviceData[BleManager.PERSON_SERVICE])
    }

    @Test
    fun foregroundScanReportsTheEddystoneBeaconsHeardAndLost() {
        shadowOf(adapter).setEnabled(true)
        val activity = Robolectric.buildActivity(Activity::class.java).get()
        // the shadow radio hands a scan the results it has when the scan starts
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        scanner.addScanResult(eddystone(0x00, -59))
        scanner.addScanResult(eddystone(0x10, -59)) // a URL frame, no UID
        val events = mutableListOf<String>()
        BleManager.startNearbyForegroundScanning(activity, object : NearbyForegroundSubscription() {
            override fun onSubscriptionExpired() {}
            override fun onAirdentifyDiscovered(id: String, os: String, type: AirdentifyBase.Type) {
                events += "found $id $type"
            }

            override fun onAirdentifyLost(id: String, type: AirdentifyBase.Type) {
                events += "lost $id"
            }

            override fun onDistanceChanged(id: String, type: AirdentifyBase.Type, distance: Distance?) {
                events += "%.1f m".format(distance!!.meters)
            }

            override fun onBleSignalChanged(id: String, type: AirdentifyBase.Type, signal: BleSignal?) {}
        })
        val id = (0 until 16).joinToString("") { "%02x".format(it) }
        assertEquals(listOf("found $id Beacon", "1.0 m"), events)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(MessagesClient.LOST_AFTER_MS))
        assertEquals("lost $id", events.last())
        BleManager.stopNearbyForegroundScanning(activity)
        assertTrue(scanner.activeScans.isEmpty())
    }

    /** An advertisement with an Eddystone frame: type, TX power -18 dBm at 0 m, the UID 00..0f. */
    private fun eddystone(frameType: Int, rssi: Int): ScanResult {
        val frame = byteArrayOf(frameType.toByte(), -18) + ByteArray(16) { it.toByte() }
        val record = byteArrayOf(2, 1, 6, 3, 3, 0xAA.toByte(), 0xFE.toByte(), (frame.size + 3).toByte(), 0x16,
            0xAA.toByte(), 0xFE.toByte()) + frame
        return ScanResult(adapter.getRemoteDevice("00:11:22:33:44:55"), ScanRecord.parseFromBytes(record), rssi, 0)
    }
}
