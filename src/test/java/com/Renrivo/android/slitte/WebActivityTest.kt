package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Looper
import android.view.View
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.util.ServerSetting
import com.Renrivo.android.slitte.web.pageCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.net.URL

/** The web screen: a tapp's page in NewURLFragment's web view, from the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class WebActivityTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun aTappOpensInItsWebViewFromTheServer() {
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            val tab = Tab().apply { url = "https://sites.appvendor.example/v1/tapps/1002" }
            val intent = Intent(app, WebActivity::class.java).putExtra(WebActivity.INTENT_EXTRA_TAPP, tab)
                .putExtra(BaseFragmentActivity.INTENT_EXTRA_TITLE, "Events")
            val controller = Robolectric.buildActivity(WebActivity::class.java, intent).setup()
            val screen = controller.get()
            assertEquals("Events", screen.title)
            val webView = screen.m_urlFragment.webView
            val page = shadowOf(webView).lastLoadedUrl
            assertEquals(server.base() + "/sites.appvendor.example/v1/tapps/1002", page)
            assertTrue(URL(page).readText().contains("Tapp 1002"))
            // the page's call reaches the payment factory through the web view's calls interface
            webView.pageCall("isGooglePayAvailable", """{"environment":3}""")
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals("cb({\"retVal\":{\"available\":false}});", shadowOf(webView).lastEvaluatedJavascript)
            // the page's re-render call: the next layout pass still lays out and shows the web view
            webView.pageCall("forceRerenderWebview", null)
            shadowOf(Looper.getMainLooper()).idle()
            val exactly = { size: Int -> View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY) }
            screen.window.decorView.run { measure(exactly(1080), exactly(1920)); layout(0, 0, 1080, 1920) }
            assertTrue(webView.isShown)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun theIdScreenShowsItsTappFromTheServer() {
        StubServer(0).start().use { server ->
            System.setProperty(ServerSetting.PROPERTY, server.base())
            val tab = Tab().apply { url = "https://sites.appvendor.example/v1/tapps/1003" }
            val intent = Intent(app, ChaynsIDActivity::class.java).putExtra(ChaynsIDActivity.INTENT_EXTRA_TAPP, tab)
            val controller = Robolectric.buildActivity(ChaynsIDActivity::class.java, intent).setup()
            val page = shadowOf(controller.get().m_urlFragment.webView).lastLoadedUrl
            assertEquals(server.base() + "/sites.appvendor.example/v1/tapps/1003", page)
            controller.pause().stop().destroy()
        }
    }

    @Test
    fun withoutATappOrUrlTheScreenCloses() {
        assertTrue(Robolectric.buildActivity(WebActivity::class.java).setup().get().isFinishing)
    }
}
