package com.Renrivo.android.slitte.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.fragment.app.Fragment

/**
 * Another site opened over the app (from a scanned code or a call): its page at INTENT_EXTRA_URL_EXTERN.
 * A sticky location (BUNDLE_STICKY_LOCATION) stays when tapps are switched; [fragmentQrCode] is the code
 * that opened it.
 */
class ChaynsLocationFragment : Fragment() {
    val isStickyLocation: Boolean
        get() = arguments?.getBoolean("BUNDLE_STICKY_LOCATION", false) ?: false

    val fragmentQrCode: String?
        get() = arguments?.getString("SITE_TAPP_QRCODE")

    val isShown: Boolean
        get() = isVisible

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        WebView(inflater.context).apply { arguments?.getString("INTENT_EXTRA_URL_EXTERN")?.let { loadUrl(it) } }
}
