package com.Renrivo.android.slitte.manager.Beacon

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.os.Looper
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.runAppInitializers
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.After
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
import stubs.server.BeaconHost
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class BeaconLocationManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer(0).start()
        System.setProperty(ServerSetting.PROPERTY, server.base())
        runAppInitializers()
        // this build is not the chayns app; the beacon location runs only there
        SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }.set(null, true)
    }

    @After
    fun tearDown() {
        SlitteApp::class.java.getDeclaredField("isChaynsAppCache").apply { isAccessible = true }.set(null, null)
        System.clearProperty(ServerSetting.PROPERTY)
        server.close()
    }


    @Test
    fun twoBeaconsHeardAfterTheScreenTurnsOnOpenTheLocationTheBackendNames() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        BeaconLocationManager.saveNearbyPermissionGrantedOnceSecure(true)
        BeaconLocationManager.setPreference(true)
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x20))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x21))
        val backend = server.host<BeaconHost>("beacon.backend.example")
        backend.locations[beaconId(0x20)] = "75508-12345"
        backend.locations[beaconId(0x21)] = "60021-08989"

        Robolectric.buildActivity(SlitteActivity::class.java).setup()
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
        var opened: Intent? = null
        for (i in 0 until 200) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            opened = shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SlitteSplashScreenActivity::class.java.name }
            if (opened != null) break
            Thread.sleep(20)
        }
        // one location a batch: the first beacon's (the radio reports the two in no fixed order)
        assertTrue(opened!!.getStringExtra(SlitteSplashScreenActivity.EXTRA_SITEID) in setOf("75508-12345", "60021-08989"))
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertNull(shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == SlitteSplashScreenActivity::class.java.name })
    }
}
