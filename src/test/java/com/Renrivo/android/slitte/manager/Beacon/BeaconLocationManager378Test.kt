package com.Renrivo.android.slitte.manager.Beacon

import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.widget.CheckBox
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.SlitteSplashScreenActivity
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.server.BeaconHost
import stubs.server.StubServer
import java.time.Duration

/** The location-378 app (mvn -Plocation378): beacon locations, switched on in the settings. */
@RunWith(RobolectricTestRunner::class)
class BeaconLocationManager378Test {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        System.clearProperty(ServerSetting.PROPERTY)
        server.close()
    }

    @Test
    fun theCheckedSettingAndAScreenOnSendTheBeaconsAroundAndTheBackendsLocationOpens() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        shadowOf(adapter).setEnabled(true)
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x20))
        shadowOf(adapter.bluetoothLeScanner).addScanResult(beacon(0x21))
        val backend = server.host<BeaconHost>("beacon.backend.example")
        backend.locations[beaconId(0x20)] = "75508-12345"
        backend.locations[beaconId(0x21)] = "60021-08989"
        mainScreen().setup()

        // the setting asks for the disclosure and the location permission; granted, it is set
        val settings = Robolectric.buildActivity(SlittePreferenceActivity::class.java).setup().get()
        val checkbox = settings.findViewById<CheckBox>(R.id.cbBeaconLocations)
        assertFalse(checkbox.isChecked)
        checkbox.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val asked = shadowOf(settings).lastRequestedPermission
        shadowOf(app).grantPermissions(*asked.requestedPermissions)
        settings.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED })
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(checkbox.isChecked && BeaconLocationManager.isPreferenceSet)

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

        // unchecked, it is off and marked as switched off by hand
        checkbox.performClick()
        assertFalse(BeaconLocationManager.isPreferenceSet)
        assertTrue(BeaconLocationManager.wasCheckboxOptionManuallyDeactivated())
    }
}
