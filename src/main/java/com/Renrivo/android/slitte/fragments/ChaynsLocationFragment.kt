package com.Renrivo.android.slitte.fragments

import android.os.Bundle
import com.Renrivo.android.slitte.web.call.ChaynsCallsInterface
import com.Renrivo.android.slitte.web.call.ChaynsUIFactory
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.base.BaseFragment
import com.Renrivo.android.slitte.web.ChaynsSwipeToRefreshWebView
import com.Renrivo.android.slitte.web.ChaynsWebView
import com.Renrivo.android.slitte.web.ChaynsWebViewCallback
import com.Renrivo.android.chayns.calls.action.general.DesignSettingsChanged

/**
 * Another site opened over the app (from a scanned code or a call): its page at INTENT_EXTRA_URL_EXTERN in a
 * pull-to-refresh web view. A sticky location (BUNDLE_STICKY_LOCATION) stays when tapps are switched;
 * [fragmentQrCode] is the code that opened it.
 */
class ChaynsLocationFragment : BaseFragment() {
    val isStickyLocation: Boolean
        get() = arguments?.getBoolean("BUNDLE_STICKY_LOCATION", false) ?: false

    val fragmentQrCode: String?
        get() = arguments?.getString("SITE_TAPP_QRCODE")

    val isShown: Boolean
        get() = isVisible

    var swipeRefreshLayout: ChaynsSwipeToRefreshWebView? = null
        private set

    val webView: ChaynsWebView?
        get() = swipeRefreshLayout?.refreshView

    /** True while the page is paused (the fragment is paused or hidden behind a tapp). */
    var isWebviewPaused = false
        private set

    private var colorMode: ColorManager.MODE? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        mTab = Tab().apply { url = arguments?.getString("INTENT_EXTRA_URL_EXTERN") }
        val view = ChaynsSwipeToRefreshWebView(requireActivity(), null, null, null, null, mTab)
        swipeRefreshLayout = view
        view.refreshView.setCallsInterface(ChaynsCallsInterface(view.refreshView, ChaynsUIFactory.WebviewType.CHAYNSLOCATION_WEBVIEW))
        view.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        colorMode = ColorManager.getINSTANCE().mode
        mTab.url?.let { view.refreshView.loadUrl(it) }
        return view
    }

    override fun onResume() {
        super.onResume()
        webView?.onResume()
        isWebviewPaused = false
    }

    override fun onPause() {
        webView?.onPause()
        isWebviewPaused = true
        super.onPause()
    }

    /** The app's colour mode changed: a page that asked is told the new mode, any other page loads again. */
    fun reloadColormode() {
        val mode = ColorManager.getINSTANCE().mode
        val webView = webView ?: return
        if (mode == colorMode) return
        colorMode = mode
        swipeRefreshLayout?.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
        val callback = webView.getCallback(ChaynsWebViewCallback.DESIGN_SETTING_CHANGE)
        if (callback != null) {
            callback.callback(DesignSettingsChanged.DesignSettingsResponse(if (mode == ColorManager.MODE.DARK) 1 else 0))
        } else {
            webView.reload()
        }
    }
}
