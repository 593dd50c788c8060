package com.Renrivo.android.chayns.calls.action.general

import android.os.Looper
import android.webkit.ValueCallback
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.pageCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShowUnityModelCallTest {

    @Test
    fun badInputGetsTheCallsOwnError() {
        val scripts = ArrayList<String>()
        val webView = object : ChaynsWebView(RuntimeEnvironment.getApplication()) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        val model = """"models":[{"modelUrl":"https://models.example/chair.glb"}]"""
        listOf("""{"models":[]}""", """{"models":[{"modelUrl":""}],"positionType":1}""", "{$model}",
            """{$model,"positionType":1}""", """{$model,"positionType":3}""").forEach {
            webView.pageCall("showUnityModel", it)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(listOf("models may not be null or empty", "Every model has to contain a valid modelUrl",
            "PositionType may not be null", "You need to pass a value for `gpsPosition`", "PositionType does not exist."),
            scripts.map { Regex("showUnityModel: ([^\"]*)").find(it)!!.groupValues[1] })
    }
}
