package com.Renrivo.android.slitte.service

import android.Manifest
import android.app.Notification
import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.os.Looper
import com.Renrivo.android.slitte.data.model.BeaconLocationRequest.Beacon
import com.Renrivo.android.slitte.data.model.BeaconResponseCache
import com.Renrivo.android.slitte.manager.Beacon.beacon
import com.Renrivo.android.slitte.manager.Beacon.beaconId
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.qrscanner.qrPage
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.BeaconHost
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DetectBeaconServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        System.clearProperty(ServerSetting.PROPERTY)
        server.close()
    }


    @Test
    fun aPagesBeaconSearchRunsInTheServiceAndItsBeaconsReachTheBackend() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        val backend = server.host<BeaconHost>("beacon.backend.example")
        backend.locations[beaconId(0x30)] = "75508-12345"
        backend.locations[beaconId(0x31)] = "60021-08989"
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x30))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x31)) // not searched for

        qrPage(mainScreen().setup().get(), ArrayList()).pageCall("detectBeacons",
            """{"beaconIds":["${beaconId(0x30)}",null,"${beaconId(0x30)}"],"searchDurationMs":60000,"notificationTitle":"Fair","notificationText":"Looking for stands"}""")
        shadowOf(Looper.getMainLooper()).idle()
        val started = shadowOf(app).allStartedServices.last { it.component?.className == DetectBeaconService::class.java.name }
        val service = Robolectric.buildService(DetectBeaconService::class.java, started).create().startCommand(0, 1).get()
        assertEquals("Fair", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))

        val entered = arrayOf(Beacon(beaconId(0x30), Beacon.EventType.ENTER, -1.0, 0))
        var answered: Any? = null
        for (i in 0 until 100) {
            Thread.sleep(30)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
            answered = BeaconResponseCache().checkAllBeaconsAreCached(entered)
            if (answered != null) break
        }
        assertNotNull(answered)
        // the beacon the search does not name is not sent
        assertEquals(null, BeaconResponseCache().checkAllBeaconsAreCached(arrayOf(Beacon(beaconId(0x31), Beacon.EventType.ENTER, -1.0, 0))))
        // the system restarts the sticky service without an intent
        val restarted: Service = service
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 2))
    }
}
