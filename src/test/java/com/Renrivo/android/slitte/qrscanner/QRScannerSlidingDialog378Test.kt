package com.Renrivo.android.slitte.qrscanner

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.view.View
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.manager.Beacon.beacon
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.utils.Preferences
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import stubs.camera.SuppliedFrames
import stubs.server.CodeScanHost
import stubs.server.StubServer
import java.time.Duration

/** The location-378 app (mvn -Plocation378): a code read by the sliding scanner sends the BLE devices around it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class QRScannerSlidingDialog378Test {
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(SuppliedFrames.PROPERTY)
        System.clearProperty(ServerSetting.PROPERTY)
    }

    @Test
    fun aScannedCodeUploadsTheBleDevicesAround() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        val scans: CodeScanHost = server.host("scan-api.example")
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x41))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x42))
        Preferences.setPreference(app, SlitteApp.PREF_BLE_SCAN_UNIQUE_DEVICE_ID, "device-7")
        SlitteApp.isEnableSlidingQrScanner = true
        val activity = mainScreen().setup().get()

        System.setProperty(SuppliedFrames.PROPERTY, tmp.qrFrame("https://chayns.cc/T1").path)
        activity.findViewById<View>(R.id.llHandle).performClick()
        repeat(200) {
            if (scans.scans.isNotEmpty()) return@repeat
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        }
        // the protobuf body carries its strings as they are: the code, the device's id, each device's address
        val scan = String(scans.scans.single(), Charsets.ISO_8859_1)
        listOf("T1", "device-7", "00:11:22:33:44:41", "00:11:22:33:44:42").forEach { assertTrue(it, scan.contains(it)) }
    }
}
