package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.TextView
import com.Renrivo.android.slitte.BaseFragmentActivity
import com.Renrivo.android.slitte.ImageSliderActivity
import com.Renrivo.android.slitte.IntercomThreadActivity
import com.Renrivo.android.slitte.R
import com.Renrivo.android.slitte.SlitteActivity
import com.Renrivo.android.slitte.SlittePreferenceActivity
import com.Renrivo.android.slitte.WebActivity
import com.Renrivo.android.slitte.data.model.SliderImage
import com.Renrivo.android.slitte.data.model.SubTapp
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.mainScreen
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.slitte.web.pageCall
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Pages ask the app for UI and UI-action calls through the web view's bridge, as a page does, and get the answers. */
@RunWith(RobolectricTestRunner::class)
class ChaynsUICallsTest {
    private val scripts = ArrayList<String>()

    private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A page in a web view of the activity, its answers recorded. */
    private fun pageIn(activity: Activity): ChaynsWebView {
        val webView = object : ChaynsWebView(activity) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        webView.tag = Tab().apply { tappID = 1 }
        activity.addContentView(webView, ViewGroup.LayoutParams(1, 1))
        webView.setCallsInterface(ChaynsCallsInterface(webView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        return webView
    }

    private fun ChaynsWebView.call(name: String, json: String? = null) {
        pageCall(name, json)
        idle()
    }

    @Test
    fun uiCallsChangeTheScreenAndAnswerThePage() {
        val activity = mainScreen().setup().get()
        val page = pageIn(activity)

        page.call("showToast", """{"title":"Saved","linkText":"Undo","callback":"onUndo","onCloseCallback":"onClosed"}""")
        assertEquals("Saved", activity.findViewById<TextView>(R.id.toast_text).text.toString().trim())
        activity.findViewById<View>(R.id.toast_link).performClick()
        idle()
        assertEquals(listOf("onUndo()", "onClosed()"), scripts.filter { it.startsWith("on") })

        page.call("showWaitCursor", """{"show":true,"timeout":0,"text":"Loading"}""")
        idle(100)
        val waitCursor = activity.findViewById<View>(R.id.rlWaitCursor)
        assertEquals(View.VISIBLE, waitCursor.visibility)
        // its text reads on its card
        val text = activity.findViewById<TextView>(R.id.tvWaitCursor)
        assertEquals("Loading", text.text.toString())
        assertNotEquals((waitCursor.background as GradientDrawable).color!!.defaultColor, text.currentTextColor)

        page.call("setBottomTapps", """{"tapps":[{"tappID":5,"showName":"News"},{"tappID":6,"showName":"Shop"}],"selectedTapId":6}""")
        val bar = activity.customBottomNavigationView
        assertEquals(listOf("News", "Shop"), (0 until bar.childCount).map { (bar.getChildAt(it) as TextView).text.toString() })
        assertTrue(bar.getChildAt(1).isSelected)

        scripts.clear()
        page.call("openSettingsActivity")
        assertEquals(SlittePreferenceActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
        page.call("getRadioInfo")
        assertEquals(listOf("cb({\"retVal\":true});", "cb({\"retVal\":{\"status\":1,\"message\":\"no radio source\"}});"), scripts)

        // parked callbacks answer each time the host fires them, until the page takes them back
        scripts.clear()
        page.call("registerRefreshRequest")
        page.call("registerSetAdminSwitch")
        assertTrue(page.fireCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, null))
        activity.toggleMode(com.Renrivo.android.slitte.Globals.eUserModes.Admin)
        assertEquals(listOf("cb({});", "cb({\"retVal\":1});"), scripts)
        page.call("registerRefreshRequest", """{"enabled":false}""")
        assertFalse(page.fireCallback(ChaynsWebViewCallback.REFRESH_REQUESTED, null))
    }

    @Test
    fun uiActionCallsOpenAndCloseViewsAndAnswerThePage() {
        val activity = mainScreen().setup().get()
        val page = pageIn(activity)
        val shadow = shadowOf(activity)

        // an internal URL opens in a web screen; what that screen closes with reaches the page
        page.call("openInternalURL", """{"url":"https://tapp.example/form","type":"WEB"}""")
        val opened = shadow.nextStartedActivityForResult
        assertEquals(ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT, opened.requestCode)
        assertEquals(WebActivity::class.java.name, opened.intent.component!!.className)
        assertEquals("https://tapp.example/form", opened.intent.getStringExtra("INTENT_EXTRA_URL_EXTERN"))
        val web = Robolectric.buildActivity(WebActivity::class.java, opened.intent).setup().get()
        pageIn(web).call("closeInternalURL", """{"data":{"data":{"done":true}}}""")
        assertTrue(web.isFinishing)
        shadow.receiveResult(opened.intent, Activity.RESULT_OK, shadowOf(web).resultIntent)
        assertEquals("cb({\"retVal\":\"{\\\"data\\\":{\\\"done\\\":true}}\"});", scripts.last())

        // neither a web type nor a chayns page: nothing opens
        shadow.clearNextStartedActivities()
        page.call("openInternalURL", """{"url":"https://tapp.example/form"}""")
        assertNull(shadow.nextStartedActivity)

        page.call("openExternalUrl", """{"url":"tel:+49123"}""")
        assertEquals(Intent.ACTION_DIAL, shadow.nextStartedActivity.action)
        page.call("openExternalUrl", """{"url":"https://shop.example/"}""")
        assertEquals("https://shop.example/", shadow.nextStartedActivity.dataString)

        page.call("showImageViewer", """{"startIndex":1,"urls":["https://img.example/a.png","data:image/png;base64,iVBORw0KGgo="]}""")
        val viewer = shadow.nextStartedActivity
        assertEquals(ImageSliderActivity::class.java.name, viewer.component!!.className)
        val images = viewer.getParcelableArrayListExtra<SliderImage>("images")!!
        assertEquals("https://img.example/a.png", images[0].source)
        assertTrue(images[1].source.startsWith("file:"))

        // a communication view opens in the thread screen; closing its last view closes it and answers the page
        page.call("openCommunicationActivity", """{"viewId":"t1","url":"https://chat.example/t1"}""")
        val thread = Robolectric.buildActivity(IntercomThreadActivity::class.java, shadow.nextStartedActivity).setup().get()
        val threadView = thread.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
        val threadPage = (0 until threadView.childCount).map(threadView::getChildAt).filterIsInstance<ChaynsWebView>().single()
        assertEquals("https://chat.example/t1", shadowOf(threadPage).lastLoadedUrl)
        scripts.clear()
        pageIn(thread).call("closeInternalURL", """{"data":{"data":{"read":true}}}""")
        assertTrue(thread.isFinishing)
        assertEquals(listOf("cb({\"retVal\":\"{\\\"data\\\":{\\\"read\\\":true}}\"});"), scripts)

        // a sub-tapp made outside the main screen opens in its own web screen when selected there
        val other = Robolectric.buildActivity(WebActivity::class.java,
            Intent().putExtra(BaseFragmentActivity.INTENT_EXTRA_URL_EXTERN, "https://tapp.example/")).setup().get()
        val otherPage = pageIn(other)
        otherPage.call("createOrUpdateSubTapp", """{"tapp":{"tappID":77,"url":"https://tapp.example/sub"}}""")
        otherPage.call("selectTappById", """{"id":77}""")
        val sub = shadowOf(other).nextStartedActivity.getParcelableExtra<SubTapp>("INTENT_EXTRA_TAPP")!!
        assertEquals(listOf("SubTapp77", "https://tapp.example/sub", true), listOf(sub.name, sub.url, sub.isIndependent))
    }
}
