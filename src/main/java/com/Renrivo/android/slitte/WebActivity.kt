package com.Renrivo.android.slitte

import android.content.Intent
import android.os.Bundle
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.fragments.NewURLFragment
import com.Renrivo.android.slitte.web.call.ChaynsUIActionFactory

/**
 * The web screen for one tapp (extra INTENT_EXTRA_TAPP) or one external URL (INTENT_EXTRA_URL_EXTERN, which wins),
 * titled by INTENT_EXTRA_TITLE: one NewURLFragment in base_activity. Without either extra it closes.
 */
open class WebActivity : BaseFragmentWebActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val tab: Tab? = intent.getStringExtra(INTENT_EXTRA_URL_EXTERN)?.let { Tab().apply { url = it } }
            ?: intent.getParcelableExtra<Tab?>(INTENT_EXTRA_TAPP)
        if (tab == null) {
            finish()
            return
        }
        intent.getStringExtra(INTENT_EXTRA_TITLE)?.let { title = it }
        setContentView(R.layout.base_activity)
        // A recreated activity gets its retained fragment back from the fragment manager.
        m_urlFragment = supportFragmentManager.findFragmentById(R.id.llFragmentContainer) as? NewURLFragment
            ?: NewURLFragment().also {
                tab.loadOnFirstShow = true
                it.arguments = Bundle().apply { putParcelable("TAB_ARGS_PARCEL", tab) }
                supportFragmentManager.beginTransaction().add(R.id.llFragmentContainer, it).commit()
            }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // the result of an internal URL view goes to the page that opened it
        if (requestCode == ChaynsUIActionFactory.INTERNAL_URL_CLOSE_RESULT && data != null) {
            m_urlFragment?.webView?.closeInternalFired(data.getStringExtra(BUNDLE_RESULT_OBJECT))
        }
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        const val INTENT_EXTRA_TAPP = "INTENT_EXTRA_TAPP"

        /** The open web screen, if any. */
        var instance: WebActivity? = null
            private set
    }
}
