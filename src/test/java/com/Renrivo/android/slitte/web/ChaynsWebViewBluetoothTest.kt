package com.Renrivo.android.slitte.web

import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.Renrivo.android.bluetooth.models.Device
import com.Renrivo.android.slitte.utils.callbacks.IValueCallback
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaynsWebViewBluetoothTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()

    /** An advertisement with a name and the 16-bit service 0x180F. */
    private fun advertisement(address: String, name: String): ScanResult {
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x0F, 0x18, (name.length + 1).toByte(), 9) + name.toByteArray()
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0)
    }

    @Test
    fun scanStreamsEachDeviceTheRadioReportsOnceToTheParkedCallbackUntilStopped() {
        shadowOf(adapter).setEnabled(true)
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // the shadow radio hands a scan the results it has when the scan starts
        scanner.addScanResult(advertisement("00:11:22:33:44:01", "Scale"))
        scanner.addScanResult(advertisement("00:11:22:33:44:02", "Lamp"))
        scanner.addScanResult(advertisement("00:11:22:33:44:01", "Scale"))
        val webView = ChaynsWebView(RuntimeEnvironment.getApplication())
        val found = mutableListOf<Device>()
        // what ChaynsBluetoothFactory.scanForBluetoothDevices does once disclosure and location are granted
        webView.setCallback(ChaynsWebViewCallback.BLUETOOTH, IValueCallback<Any> { found += it as Device })
        webView.enableBluetoothScan(true)
        shadowOf(Looper.getMainLooper()).idle()

        // the radio reports the devices in no fixed order
        assertEquals(setOf("Scale 00:11:22:33:44:01", "Lamp 00:11:22:33:44:02"), found.map { "${it.name} ${it.macAddress}" }.toSet())
        assertEquals(2, found.size)
        assertEquals(listOf("0000180f-0000-1000-8000-00805f9b34fb"), found.first { it.name == "Scale" }.getUUIDS())
        webView.enableBluetoothScan(false)
        assertTrue(scanner.activeScans.isEmpty())
    }
}
