package com.Renrivo.android.slitte.navigation

import android.os.Looper
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.slitte.ExclusiveActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.components.CustomBottomNavigationView
import com.Renrivo.android.slitte.mainScreenWithTapps
import com.Renrivo.android.slitte.tappPageFragment
import com.Renrivo.android.slitte.web.pageCall
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.SiteHost
import stubs.server.StubServer

/**
 * The main screen shows the site's tapps through the navigation manager: a tapp's page, another tapp's, an exclusive
 * one; back and pull-to-refresh go to the shown tapp's page.
 */
@RunWith(RobolectricTestRunner::class)
class NormalNavigationManagerTest {
    private lateinit var server: StubServer

    @Before
    fun setUp() {
        server = StubServer(0).start()
    }

    @After
    fun tearDown() = server.close()

    private fun launch() = mainScreenWithTapps(server)

    private fun page(main: SlitteActivity) = shadowOf(tappPageFragment(main).webView).lastLoadedUrl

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

    /** Back, pull-to-refresh and the back gesture on the second tapp: as its page asks, else the page's history. */
    @Test
    fun theSecondTappsPageTakesBackAndRefreshAsItAsks() {
        val main = launch()
        main.findViewById<CustomBottomNavigationView>(R.id.bottomNavigation).getChildAt(1).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val fragment = tappPageFragment(main)
        val web = fragment.webView
        fun call(name: String, json: String? = null) = web.pageCall(name, json).also { shadowOf(Looper.getMainLooper()).idle() }
        val ptrOff = "cb({\"retVal\":false});"

        call("enablePTR", "{\"enabled\":false}")
        call("isPTREnabled")
        assertEquals(ptrOff, shadowOf(web).lastEvaluatedJavascript)

        // a link in the page: back goes back in it, the main screen stays
        listOf("", "/more").forEach { shadowOf(web).pushEntryToHistory("${server.base()}/${SiteHost.HOST}/v1/tapps/1002$it") }
        main.onBackPressed()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)

        // a page that registered gets back (or the back gesture) and the pull instead
        call("registerBackButtonClick")
        main.onBackPressed()
        assertEquals("cb({});", shadowOf(web).lastEvaluatedJavascript)
        call("unregisterBackButtonClick")
        call("disableSwipeBackGesture", "{\"enabled\":true}")
        call("isPTREnabled")
        main.onBackPressed()
        assertEquals("cb({});", shadowOf(web).lastEvaluatedJavascript)
        call("registerRefreshRequest")
        call("isPTREnabled")
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (pull.get(fragment.refreshableView) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        assertEquals("cb({});", shadowOf(web).lastEvaluatedJavascript)
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(main.isFinishing)
    }
}
