package com.Renrivo.android.slitte.web

import android.os.Looper
import android.webkit.ValueCallback
import org.robolectric.RuntimeEnvironment
import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.chayns.calls.action.general.OtaSendCommandCall
import com.Renrivo.android.chayns.calls.action.general.ShowToast
import com.Renrivo.android.chayns.calls.data.Callback
import com.Renrivo.android.chayns.calls.factories.UIFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.lang.reflect.InvocationHandler
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class ChaynsWebViewBridgeTest {
    private val scripts = ArrayList<String>()
    private val invoked = HashMap<String, Array<Any?>>()
    private var handler: BaseCallsInterface? = null
    private lateinit var webView: ChaynsWebView

    /** The page's side: a request through the JavaScript interface, run as the page's thread would. */
    private fun page(name: String, json: String?) {
        webView.pageCall(name, json)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Suppress("UNCHECKED_CAST")
    @Before
    fun setUp() {
        webView = object : ChaynsWebView(RuntimeEnvironment.getApplication()) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        // A UI factory answering as the app's does: permission granted once, a blinker stream,
        // the back button parked in the web view's registry.
        val ui = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(UIFactory::class.java), InvocationHandler { _, m, args ->
            invoked[m.name] = args ?: arrayOf()
            when (m.name) {
                "geoLocationRequest" -> (args[2] as Callback<Boolean>).callback(args[1] as Boolean)
                "startScreenBlinker" -> (args[4] as Callback<Any>).run { callback(1); callback(2) }
                "registerBackButtonClick" -> webView.setCallback(ChaynsWebViewCallback.BACK_BUTTON) { (args[0] as Callback<Void?>).callback(null) }
            }
            null
        }) as UIFactory
        // The host's car-key controller answers each step of a command.
        val host = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(BaseCallsInterface.CallInterface::class.java), InvocationHandler { _, m, args ->
            invoked[m.name] = args
            (args[3] as Callback<Any>).run { callback(OtaSendCommandCall.OtaCommandResult(args[0] as Int, null, 0)); callback("done") }
        }) as BaseCallsInterface.CallInterface
        handler = object : BaseCallsInterface {
            override fun getUIFactory() = ui
            override fun getUiActionFactory() = null
            override fun getQRCodeFactory() = null
            override fun getBluetoothFactory() = null
            override fun getPaymentFactory() = null
            override fun getCallInterface() = host
        }
        webView.setCallsInterface(handler)
    }

    @Test
    fun aPageCallReachesItsFactoryAndThePageGetsTheAnswer() {
        page("geoLocationRequest", """{"requestPermission":true}""")
        assertEquals(listOf("cb({\"retVal\":true});"), scripts)

        page("showToast", """{"title":"Hi","type":"WARNING","duration":1500}""")
        val args = invoked.getValue("showToast")
        assertEquals(listOf("Hi", ShowToast.ToastTypes.WARNING, true, 1500L), listOf(args[0], args[4], args[8], args[9]))
    }

    @Test
    fun unknownCallsMalformedJsonAndInvalidValuesGetTheErrorAnswer() {
        page("noSuchCall", "{}")
        page("geoLocationRequest", "{oops")
        page("showCaptionButton", "{}")
        page("openPhoneSettings", null)
        page("showUnityModel", """{"models":[{"modelUrl":""}],"positionType":1}""")
        page("showUnityModel", """{"models":[{"modelUrl":"m.glb"}],"positionType":2}""")
        assertEquals(6, scripts.size)
        assertEquals("cb({\"error\":\"unknown call: noSuchCall\"});", scripts[0])
        assertTrue(scripts[1], scripts[1].startsWith("cb({\"error\":\"malformed JSON for geoLocationRequest"))
        assertTrue(scripts[2], scripts[2].contains("name may not be null"))
        assertTrue(scripts[3], scripts[3].contains("no UiActionFactory"))
        assertTrue(scripts[4], scripts[4].contains("Every model has to contain a valid modelUrl"))
        assertTrue(scripts[5], scripts[5].contains("You need to pass a value for `imageTracking`"))
        assertFalse(invoked.containsKey("showCaptionButton"))
    }

    @Test
    fun aStreamAnswersEveryValue() {
        page("startScreenBlinker", """{"enabled":true,"pattern":[100,200],"count":2,"color":"#ff0000"}""")
        assertEquals(listOf("cb({\"retVal\":1});", "cb({\"retVal\":2});"), scripts)

        scripts.clear()
        page("otaSendCommand", """{"commandType":3,"booking":{"id":"b1","vehicleId":7}}""")
        assertEquals("b1", (invoked.getValue("sendOtaCommand")[1] as OtaSendCommandCall.OtaVehicleBooking).id)
        assertEquals(listOf("cb({\"retVal\":{\"commandType\":3,\"returnType\":0}});", "cb({\"retVal\":\"done\"});"), scripts)
    }

    @Test
    fun parkedCallbacksAnswerWhenTheHostFiresThem() {
        page("registerBackButtonClick", null)
        assertTrue(scripts.isEmpty())
        assertTrue(webView.fireCallback(ChaynsWebViewCallback.BACK_BUTTON, null))
        assertTrue(webView.fireCallback(ChaynsWebViewCallback.BACK_BUTTON, null))
        assertEquals(listOf("cb({});", "cb({});"), scripts)

        val closed = ArrayList<Any?>()
        webView.setCallback(ChaynsWebViewCallback.CLOSE_INTERNAL) { closed.add(it) }
        webView.closeInternalFired("{\"done\":1}")
        webView.removeCallbacks()
        webView.closeInternalFired("late")
        assertEquals(listOf<Any?>("{\"done\":1}"), closed)
    }
}
