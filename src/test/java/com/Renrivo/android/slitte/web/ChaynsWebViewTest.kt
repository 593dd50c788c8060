package com.Renrivo.android.slitte.web

import android.net.Uri
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.widget.Button
import com.Renrivo.android.chayns.calls.action.general.UpdateFloatingActionButtonCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaynsWebViewTest {
    private val webView = ChaynsWebView(RuntimeEnvironment.getApplication())

    private fun mainFrame() = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse("https://tapp.example/")
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }

    @Test
    fun loadStateReachesTheLoadedCallbackAndAFailedLoadShowsTheErrorPage() {
        val loaded = ArrayList<Boolean>()
        webView.setWebviewLoadedCallback { loaded.add(it) }
        val client = shadowOf(webView).webViewClient
        client.onPageStarted(webView, "https://tapp.example/", null)
        assertTrue(webView.isWebViewLoading)
        client.onPageFinished(webView, "https://tapp.example/")
        assertFalse(webView.isWebViewLoading)

        client.onPageStarted(webView, "https://tapp.example/", null)
        client.onReceivedError(webView, mainFrame(), null as WebResourceError?)
        assertTrue(webView.didWebViewLoadErrorOccur())
        assertTrue(shadowOf(webView).lastLoadDataWithBaseURL.data.contains("nicht geladen"))
        // The error page's own load does not count as a page of the tapp.
        client.onPageStarted(webView, "about:blank", null)
        assertFalse(webView.isWebViewLoading)
        assertEquals(listOf(true, false), loaded)
        // A reload after the failed load loads the tapp again, not the error page.
        webView.reload()
        assertEquals("https://tapp.example/", shadowOf(webView).lastLoadedUrl)
    }

    @Test
    fun theFloatingActionButtonShowsWhatThePageAsksAndAnswersClicks() {
        val fab = Button(RuntimeEnvironment.getApplication()).apply { visibility = View.GONE }
        webView.setFloatingActionButton(fab)
        var clicks = 0
        webView.showFabButton("Buy", 0, null, "#ff0000", "no colour", null, UpdateFloatingActionButtonCall.FAB_POSITION.RIGHT, 0, { clicks++ }, null)
        assertEquals(View.VISIBLE, fab.visibility)
        assertEquals("Buy", fab.text.toString())
        fab.performClick()
        assertEquals(1, clicks)
        webView.hideFabButton()
        assertEquals(View.GONE, fab.visibility)
    }
}
