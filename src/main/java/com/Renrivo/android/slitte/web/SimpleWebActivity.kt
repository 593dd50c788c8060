package com.Renrivo.android.slitte.web

import android.os.Bundle
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import com.Renrivo.android.slitte.BaseFragmentActivity

/**
 * A chayns page on its own screen (openInternalURL with chayns): the URL in a web view whose page
 * reaches the app's calls; closing it (closeCurrentView) hands the page's result back.
 */
class SimpleWebActivity : BaseFragmentActivity() {
    lateinit var webView: ChaynsWebView
        private set

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        webView = ChaynsWebView(this)
        webView.setCallsInterface(ChaynsCallsInterface(webView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        setContentView(webView)
        intent.getStringExtra(INTENT_EXTRA_TITLE)?.let { title = it }
        intent.getStringExtra(INTENT_EXTRA_URL_EXTERN)?.let { webView.loadUrl(it) }
    }

    override fun onDestroy() {
        webView.destroy()
        super.onDestroy()
    }
}
