package com.Renrivo.android.slitte.web.call

import android.app.Activity
import android.os.Looper
import android.webkit.ValueCallback
import com.Renrivo.android.chayns.calls.BaseCallsInterface
import com.Renrivo.android.slitte.web.ChaynsWebView
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaynsPaymentFactoryTest {
    @Test
    fun googlePayAnswersUnavailable() {
        val scripts = ArrayList<String>()
        val webView = object : ChaynsWebView(Robolectric.buildActivity(Activity::class.java).setup().get()) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        val payment = ChaynsPaymentFactory(webView)
        webView.setCallsInterface(object : BaseCallsInterface {
            override fun getUIFactory() = null
            override fun getUiActionFactory() = null
            override fun getQRCodeFactory() = null
            override fun getBluetoothFactory() = null
            override fun getPaymentFactory() = payment
            override fun getCallInterface() = null
        })
        val bridge = shadowOf(webView).getJavascriptInterface(ChaynsWebView.JS_INTERFACE)
        bridge.javaClass.getMethod("call", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, "isGooglePayAvailable", """{"environment":3}""", "cb")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("cb({\"retVal\":{\"available\":false}});"), scripts)
    }
}
