package com.Renrivo.android.slitte.navigation

import android.os.Looper
import androidx.lifecycle.ProcessLifecycleOwnerInitializer
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.service.SlitteDataService
import com.Renrivo.android.slitte.util.ServerSetting
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.SiteHost
import stubs.server.StubServer

/** The main screen shows the site's tapps through the navigation manager: a tapp's page, another tapp's, an exclusive one. */
@RunWith(RobolectricTestRunner::class)
class NormalNavigationManagerTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer(0).start()
    }

    @After
    fun tearDown() = server.close()

    private fun launch(): SlitteActivity {
        System.setProperty(ServerSetting.PROPERTY, server.base())
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer::class.java, "com.Renrivo.android.slitte.lifecycle-process")
        val main = mainScreen().setup().get()
        val app = RuntimeEnvironment.getApplication()
        repeat(500) {
            while (true) {
                val service = shadowOf(app).nextStartedService ?: break
                if (service.component?.className == SlitteDataService::class.java.name) {
                    Robolectric.buildService(SlitteDataService::class.java, service).create().startCommand(0, 1)
                }
            }
            shadowOf(Looper.getMainLooper()).idle()
            // the site's settings arrived: the bottom bar shows its four tapps
            if (main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigation).childCount == 4) return main
            Thread.sleep(30)
        }
        return main
    }

    private fun page(main: SlitteActivity) =
        shadowOf((main.supportFragmentManager.fragments.single { it is NewURLFragment } as NewURLFragment).webView).lastLoadedUrl

    @Test
    fun theFirstTappsPageShowsAndTheBottomBarSelectsOthers() {
        server.host<SiteHost>(SiteHost.HOST).sites["75508-12345"]!!
            .add(SiteHost.tapp(1004, "Shop").apply { put("layoutOptions", mapOf("viewMode" to "EXCLUSIVE")) })
        val main = launch()
        val tapps = "${server.base()}/${SiteHost.HOST}/v1/tapps/"
        assertEquals(tapps + 1001, page(main))

        val bar = main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigation)
        bar.getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(tapps + 1002, page(main))
        assertEquals(1002, main.navigationManager!!.getCurrentTappId())

        // an exclusive tapp opens on its own screen; the page shown stays
        bar.getChildAt(3).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val exclusive = shadowOf(main).nextStartedActivity
        assertEquals(ExclusiveActivity::class.java.name, exclusive.component!!.className)
        assertEquals(1004, exclusive.getParcelableExtra<com.Renrivo.android.slitte.data.model.Tab>("INTENT_EXTRA_TAPP")!!.tappID)
        assertEquals(tapps + 1002, page(main))
    }
}
