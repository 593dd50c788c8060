package com.Renrivo.android.slitte

import android.os.Bundle
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.Renrivo.android.chayns.calls.action.general.CloseInternalURLCall
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.google.gson.Gson

/**
 * The screen of one intercom (messages) thread; its instance tells the app whether it is shown.
 * It shows the views a page opens (openCommunicationActivity) as a stack: each view's URL in the
 * thread's web view; closing the last one closes the screen and answers the page that opened it.
 */
class IntercomThreadActivity : AppCompatActivity() {
    var isShown = false
        private set

    private val views = ArrayList<Bundle>()
    private lateinit var refresh: SwipeRefreshLayout
    private lateinit var webView: ChaynsWebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        webView = ChaynsWebView(this)
        webView.setCallsInterface(ChaynsCallsInterface(webView, ChaynsUIFactory.WebviewType.MAIN_WEBVIEW))
        refresh = SwipeRefreshLayout(this)
        refresh.addView(webView)
        refresh.setOnRefreshListener { webView.reload(); refresh.isRefreshing = false }
        setContentView(refresh)
        intent.extras?.takeIf { it.containsKey(VIEW_ID) }?.let { setBundle(it, true) }
    }

    /** Shows a view: on top of the others (push), or instead of them when the page asked to replace the stack. */
    fun setBundle(bundle: Bundle, push: Boolean) {
        if (!push || bundle.getBoolean("REPLACE_STACK")) views.clear()
        views.add(bundle)
        show()
    }

    /** Closes the top view; after the last one the screen closes and the opener gets the parameters. */
    fun removeLastView(params: CloseInternalURLCall.CloseInternalURLCallData?) {
        if (views.isNotEmpty()) views.removeAt(views.size - 1)
        if (views.isNotEmpty()) {
            show()
            return
        }
        SlitteActivity.instance?.fireWebViewCallback(ChaynsWebViewCallback.CLOSE_COMMUNICATION_VIEW, Gson().toJson(params))
        finish()
    }

    fun pullToRefresh(enabled: Boolean) {
        refresh.isEnabled = enabled
    }

    private fun show() {
        views.last().getString("VIEW_URL")?.let { webView.loadUrl(it) }
    }

    override fun onResume() {
        super.onResume()
        isShown = true
    }

    override fun onPause() {
        isShown = false
        super.onPause()
    }

    /** Leaves the thread for the main screen (a site view opens there). */
    fun resumeToMain() {
        finish()
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val VIEW_ID = "VIEW_ID"

        @JvmStatic
        var instance: IntercomThreadActivity? = null
            private set
    }
}
