package com.Renrivo.android.slitte.web

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothAdapter
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.Intent
import android.content.pm.PackageManager
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.ParcelUuid
import android.webkit.ValueCallback
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlitteApp
import com.Renrivo.android.slitte.ble.AutostartBleServerService
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.service.SingletonServiceManager
import com.Renrivo.android.slitte.util.ProminentDisclosureUtil
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The page's Bluetooth calls through the web view's bridge, on the main screen as host. */
@RunWith(RobolectricTestRunner::class)
class ChaynsWebViewBluetoothTest {
    private val app = RuntimeEnvironment.getApplication()
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    private val scripts = ArrayList<String>()
    private lateinit var host: SlitteActivity
    private lateinit var webView: ChaynsWebView

    @Before
    fun hostThePage() {
        ProminentDisclosureUtil.resetActivePermissionTypeShown()
        shadowOf(adapter).setEnabled(true)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        host = mainScreen().setup().get()
        webView = object : ChaynsWebView(host) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        webView.setCallsInterface(ChaynsCallsInterface(webView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
    }

    @After
    fun noKey() {
        SlitteApp.setupKey = null
        ProminentDisclosureUtil.resetActivePermissionTypeShown()
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** A request of the page through the JavaScript interface. */
    private fun page(name: String, json: String?) {
        webView.pageCall(name, json)
        idle()
    }

    /** The user answers the Bluetooth disclosure. */
    private fun disclosure(accept: Boolean) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(if (accept) AlertDialog.BUTTON_POSITIVE else AlertDialog.BUTTON_NEGATIVE).performClick()
        idle()
    }

    /** How often the BLE server service was started (the main screen starts its data service too). */
    private fun bleServerStarts() = shadowOf(app).allStartedServices.count { it.component?.className == AutostartBleServerService::class.java.name }

    private fun awaitScripts(count: Int) {
        val until = System.currentTimeMillis() + 5000
        while (scripts.size < count && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            idle()
        }
    }

    /** An advertisement with a name and the 16-bit service 0x180F. */
    private fun advertisement(address: String, name: String): ScanResult {
        val record = byteArrayOf(2, 1, 6, 3, 3, 0x0F, 0x18, (name.length + 1).toByte(), 9) + name.toByteArray()
        return ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -60, 0)
    }

    @Test
    fun aScanStreamsEachDeviceTheRadioReportsOnceTheDisclosureIsAccepted() {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // the shadow radio hands a scan the results it has when the scan starts
        scanner.addScanResult(advertisement("00:11:22:33:44:01", "Scale"))
        scanner.addScanResult(advertisement("00:11:22:33:44:02", "Lamp"))
        scanner.addScanResult(advertisement("00:11:22:33:44:01", "Scale"))
        page("scanForBluetoothDevices", null)
        assertTrue(scripts.isEmpty())
        disclosure(true)

        // the radio reports the devices in no fixed order
        assertEquals(2, scripts.size)
        val scale = scripts.single { it.contains("Scale") }
        assertTrue(scale, scale.startsWith("cb({\"retVal\":{\"name\":\"Scale\",\"macAddress\":\"00:11:22:33:44:01\",\"uuids\":[\"0000180f-0000-1000-8000-00805f9b34fb\"]"))
        assertTrue(scripts.any { it.contains("\"Lamp\"") })
        page("stopBluetoothScan", null)
        assertTrue(scanner.activeScans.isEmpty())
    }

    @Test
    fun aDeclinedDisclosureRunsNothingAndAnswersNothing() {
        page("scanForBluetoothDevices", null)
        disclosure(false)
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        page("bleServer", """{"enable":true}""")
        assertEquals(0, bleServerStarts())
        assertTrue(scripts.isEmpty())
    }

    @Test
    fun connectWriteAndDisconnectAnswerThePage() {
        page("writeToBluetoothDevice", """{"data":"early"}""")
        disclosure(true)
        page("connectBluetoothDevice", """{"deviceName":"Scale","deviceAddress":"00:11:22:33:44:01"}""")
        awaitScripts(2)
        page("writeToBluetoothDevice", """{"data":"hello"}""")
        page("disconnectBluetoothDevice", null)
        page("writeToBluetoothDevice", """{"data":"late"}""")
        // nothing is written without a link
        assertEquals(listOf(false, true, true, true, false).map { "cb({\"retVal\":$it});" }, scripts)
    }

    @Test
    fun theBleServerIsSwitchedThroughTheHostAndStaysOffWithoutLocation() {
        SlitteApp.setupKey = "ab12CD"
        page("bleServer", """{"enable":true}""")
        disclosure(true)
        assertEquals(1, bleServerStarts())
        page("bleServer", """{"enable":false}""")
        assertEquals(AutostartBleServerService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(listOf(1, 0).map { "cb({\"retVal\":{\"bleStatus\":$it}});" }, scripts)

        scripts.clear()
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        page("bleServer", """{"enable":true}""")
        val asked = shadowOf(host).lastRequestedPermission
        host.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        assertEquals(listOf("cb({\"retVal\":{\"bleStatus\":0}});"), scripts)
        assertEquals(1, bleServerStarts())
    }

    @Test
    fun bleScanAndWifiSetUpRunOnTheBoundServer() {
        SlitteApp.setupKey = "ab12CD"
        val server = Robolectric.buildService(AutostartBleServerService::class.java).create().get()
        val intent = Intent(app, AutostartBleServerService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.component, server.onBind(intent))
        page("bleScanDevices", """{"onlySlitte":true}""")
        disclosure(true)
        val until = System.currentTimeMillis() + 5000
        while (!SingletonServiceManager.autostartBleServerService && System.currentTimeMillis() < until) Thread.sleep(50)
        idle()
        assertEquals(listOf(ParcelUuid.fromString(SlitteApp.bleServiceUuid())), shadowOf(adapter.bluetoothLeAdvertiser).lastAdvertisingData.serviceUuids)

        val office = android.net.wifi.ScanResult().apply { SSID = "Office" }
        shadowOf(app.getSystemService(WifiManager::class.java)).setScanResults(listOf(office))
        page("bleWifiScan", "{}")
        app.sendBroadcast(Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
        idle()
        page("bleConnectWifi", """{"ssid":"Office","password":"secret","authorizationType":2}""")
        page("setLanConfigOnBlePeripheral", """{"deviceName":"Box","useDhcp":true}""")
        assertEquals("cb({\"retVal\":1});", scripts[0])
        assertEquals("cb({\"retVal\":[\"Office\"]});", scripts[1])
        assertTrue(scripts[2], Regex("""cb\(\{"retVal":\{"status":\d+\}\}\);""").matches(scripts[2]))
        assertTrue(scripts[3], scripts[3].startsWith("cb({\"retVal\":{\"success\":false,"))
        SingletonServiceManager.autostartBleServerService = false
    }

    @Test
    fun aDeclinedEnableRequestAnswersFalse() {
        shadowOf(adapter).setEnabled(false)
        page("enableBluetooth", null)
        disclosure(true)
        shadowOf(host).receiveResult(shadowOf(host).nextStartedActivity, Activity.RESULT_CANCELED, null)
        idle()
        assertEquals(listOf("cb({\"retVal\":false});"), scripts)
    }

    @Test
    fun enablingAnswersOnceTheRadioIsOnAndThePersonSearchStaysBehindTheLicence() {
        shadowOf(adapter).setEnabled(false)
        page("enableBluetooth", null)
        disclosure(true)
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(host).nextStartedActivity.action)
        assertTrue(scripts.isEmpty())
        shadowOf(adapter).setEnabled(true)
        app.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        idle()

        // no licence key is made for the BLE library: the search never starts and the list stays empty
        page("startBlePersonSearch", """{"scan":true,"timeout":100}""")
        assertTrue(shadowOf(adapter.bluetoothLeScanner).activeScans.isEmpty())
        page("getBleDevices", null)
        assertEquals(listOf("cb({\"retVal\":true});", "cb({\"retVal\":{\"devices\":[]}});"), scripts)
    }
}
