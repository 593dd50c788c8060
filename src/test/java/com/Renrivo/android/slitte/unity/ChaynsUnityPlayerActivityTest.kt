package com.Renrivo.android.slitte.unity

import android.Manifest
import android.app.Activity
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Looper
import com.Renrivo.android.chayns.calls.action.general.ShowUnityModelCall
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.ResolvableApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.SettingsClient
import com.google.android.gms.tasks.Tasks
import com.google.gson.JsonParser
import com.unity3d.player.UnityPlayer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import stubs.server.ArHost
import stubs.server.SiteHost
import stubs.server.StubServer
import java.lang.reflect.Proxy

/** The device's Play services: location settings need the user's consent (the system's location screen). */
@Implements(LocationServices::class)
class ShadowPlayServicesLocation {
    companion object {
        @JvmStatic
        @Implementation
        fun getSettingsClient(activity: Activity): SettingsClient =
            Proxy.newProxyInstance(SettingsClient::class.java.classLoader, arrayOf(SettingsClient::class.java)) { _, _, _ ->
                val screen = PendingIntent.getActivity(activity, 0, Intent("android.settings.LOCATION_SOURCE_SETTINGS"), PendingIntent.FLAG_IMMUTABLE)
                Tasks.forException<Any>(ResolvableApiException(Status(CommonStatusCodes.RESOLUTION_REQUIRED, null, screen)))
            } as SettingsClient
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowPlayServicesLocation::class], instrumentedPackages = ["com.google.android.gms.location"])
class ChaynsUnityPlayerActivityTest {
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    @Test
    fun withGpsOffTheGateAsksAndWaitsThenTwoModelsReachUnity() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        server.host<ArHost>("models.example").files.apply {
            put("/shop/chair.glb", "glTF chair".toByteArray())
            put("/shop/lamp.glb", "glTF lamp".toByteArray())
        }
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val gps = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        UnityPlayer.RECEIVED.clear()

        val page = Robolectric.buildActivity(Activity::class.java).setup().get()
        ChaynsUnityPlayerActivity.launch(page, listOf(ShowUnityModelCall.Model("https://models.example/shop/chair.glb"),
            ShowUnityModelCall.Model("https://models.example/shop/lamp.glb")), ShowUnityModelCall.PositionType.STATIC_GPS,
            ShowUnityModelCall.GPSPosition(51.5, 7.25, 90), false, ShowUnityModelCall.GestureSettings(true, false, false, null))
        val unity = Robolectric.buildActivity(ChaynsUnityPlayerActivity::class.java, shadowOf(page).nextStartedActivity).setup().get()
        idleUntil { shadowOf(unity).peekNextStartedActivityForResult() != null }

        // asked: the system's location screen; waiting: nothing handed to Unity yet
        val ask = shadowOf(unity).nextStartedActivityForResult
        assertEquals("android.settings.LOCATION_SOURCE_SETTINGS", ask.intent.action)
        assertEquals(UnityLocationHelper.LOCATION_RESOLVE_CODE, ask.requestCode)
        assertTrue(UnityPlayer.RECEIVED.isEmpty())

        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        shadowOf(unity).receiveResult(ask.intent, Activity.RESULT_OK, null)
        idleUntil { UnityPlayer.RECEIVED.isNotEmpty() }

        val (target, method, json) = UnityPlayer.RECEIVED.single()
        assertEquals(listOf(ChaynsUnityPlayerActivity.UNITY_RECEIVER, "ShowModels"), listOf(target, method))
        val dto = JsonParser.parseString(json).asJsonObject
        assertEquals(listOf("glTF chair", "glTF lamp"), dto["models"].asJsonArray.map { java.io.File(it.asString).readText() })
        assertEquals(1, dto["positionType"].asInt)
        assertEquals(51.5, dto["positionValue"].asJsonObject["latitude"].asDouble, 0.0)
        assertTrue(dto["gestureSettings"].asJsonObject["enableRotation"].asBoolean)
    }

    @Test
    fun aTappChosenOnTheBarOverThePlayerIsSelectedInTheApp() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        server.host<ArHost>("models.example").files["/shop/chair.glb"] = "glTF chair".toByteArray()
        val app = RuntimeEnvironment.getApplication()
        val main = mainScreen().setup().get()
        Robolectric.buildService(SlitteDataService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleUntil { TabManager.getINSTANCE().tabs.size >= 3 }
        val second = TabManager.getINSTANCE().tabs[1].tappID

        ChaynsUnityPlayerActivity.launch(main, listOf(ShowUnityModelCall.Model("https://models.example/shop/chair.glb")),
            ShowUnityModelCall.PositionType.IMAGE_TRACKING, ShowUnityModelCall.ImageTracking(0), false,
            ShowUnityModelCall.GestureSettings(false, false, false, null))
        val unity = Robolectric.buildActivity(ChaynsUnityPlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
        unity.findViewById<android.view.View>(com.Renrivo.android.slitte.R.id.layout_tab2).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(second, TabManager.getINSTANCE().currentTappId)
        assertTrue(unity.isFinishing)
    }

    @Test
    fun withoutTheLocationPermissionARefusalShowsTheDialogAndAGrantGoesOnToTheModel() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        server.host<ArHost>("models.example").files["/shop/chair.glb"] = "glTF chair".toByteArray()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        UnityPlayer.RECEIVED.clear()
        val main = mainScreen().setup().get()

        /** The page shows a model placed by GPS; the user answers the permission request with [result]. */
        fun showAndAnswer(result: Int) {
            ChaynsUnityPlayerActivity.launch(main, listOf(ShowUnityModelCall.Model("https://models.example/shop/chair.glb")),
                ShowUnityModelCall.PositionType.STATIC_GPS, ShowUnityModelCall.GPSPosition(51.5, 7.25, 90), false,
                ShowUnityModelCall.GestureSettings(true, false, false, null))
            val unity = Robolectric.buildActivity(ChaynsUnityPlayerActivity::class.java, shadowOf(main).nextStartedActivity).setup().get()
            idleUntil { shadowOf(unity).lastRequestedPermission != null }
            val asked = shadowOf(unity).lastRequestedPermission
            if (result == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(*asked.requestedPermissions)
            unity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, IntArray(asked.requestedPermissions.size) { result })
        }

        val required = app.getString(com.Renrivo.android.slitte.R.string.unityPlayer_dialog_gpsPermRequired)
        showAndAnswer(PackageManager.PERMISSION_DENIED)
        idleUntil { ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() } == required }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing)
        assertTrue(UnityPlayer.RECEIVED.isEmpty())

        showAndAnswer(PackageManager.PERMISSION_GRANTED)
        idleUntil { UnityPlayer.RECEIVED.isNotEmpty() }
        assertEquals("ShowModels", UnityPlayer.RECEIVED.single()[1])
    }

    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
}
