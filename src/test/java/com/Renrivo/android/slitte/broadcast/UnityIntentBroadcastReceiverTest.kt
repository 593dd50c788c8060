package com.Renrivo.android.slitte.broadcast

import android.content.Intent
import android.os.Looper
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.manager.TabManager
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.SiteHost
import stubs.server.StubServer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class UnityIntentBroadcastReceiverTest {
    private val server = StubServer(0).start()

    @After
    fun tearDown() {
        server.close()
        System.clearProperty(ServerSetting.PROPERTY)
    }

    @Test
    fun unityIntentsSelectTheirTappOrTheSmartClient() {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        val app = RuntimeEnvironment.getApplication()
        val david3 = app.resources.getInteger(R.integer.david3_tappid)
        server.host<SiteHost>(SiteHost.HOST).sites["75508-12345"]!!.add(SiteHost.tapp(david3, "Messages"))
        val main = mainScreen().setup()
        Robolectric.buildService(SlitteDataService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        val end = System.currentTimeMillis() + 10_000
        while (TabManager.getINSTANCE().tabs.size < 4 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }

        UnityIntentBroadcastReceiver().onReceive(app, Intent().putExtra("INTENT_EXTRA_TABID", 1002))
        assertEquals(1002, TabManager.getINSTANCE().currentTappId)

        UnityIntentBroadcastReceiver().onReceive(app, Intent().putExtra("INTENT_EXTRA_TABID", david3))
        assertEquals(1002, TabManager.getINSTANCE().currentTappId)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals(david3, TabManager.getINSTANCE().currentTappId)
        main.destroy()
    }
}
