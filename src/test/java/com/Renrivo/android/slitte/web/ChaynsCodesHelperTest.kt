package com.Renrivo.android.slitte.web

import android.os.Looper
import android.webkit.ValueCallback
import com.Renrivo.android.slitte.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChaynsCodesHelperTest {
    @Test
    fun theCodesApiIsInjectedAndAScannedCodeReachesThePage() {
        val context = RuntimeEnvironment.getApplication()
        val scripts = ArrayList<String>()
        val webView = object : ChaynsWebView(context) {
            override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                scripts.add(script)
            }
        }
        ChaynsCodesHelper.prepareCodesAPI(context, webView)
        ChaynsCodesHelper.forwardChaynsCode(context, webView, "C-42" as Any)
        assertTrue(scripts.isEmpty())
        shadowOf(Looper.getMainLooper()).idle()

        assertEquals(2, scripts.size)
        val codesApi = context.getString(R.string.qrscanner_callback_url_live)
        assertTrue(scripts.all { it.contains(codesApi) && it.contains(context.getString(R.string.chaynsapi_url_live)) })
        assertTrue(scripts[1], scripts[1].contains("qrCodeScannerChaynsCallback({\"retVal\":\"C-42\"})"))
    }
}
