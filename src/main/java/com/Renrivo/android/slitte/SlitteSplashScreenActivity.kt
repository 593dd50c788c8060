package com.Renrivo.android.slitte

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * The launcher and deep-link entry: forwards to the main screen, with the site, tapp and target of a
 * `chayns-<siteId>://selectTapp?tappId=…` link or of a shortcut's extras.
 */
class SlitteSplashScreenActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val source = intent
        val data = source.data
        val forward = Intent(this, SlitteActivity::class.java)
        forward.action = source.action
        forward.data = data
        fun query(name: String) = data?.takeIf { it.isHierarchical }?.let { uri ->
            uri.queryParameterNames.firstOrNull { it.equals(name, true) }?.let { uri.getQueryParameter(it) }
        }
        val tappId = when {
            source.hasExtra(EXTRA_TAPPID) -> source.getIntExtra(EXTRA_TAPPID, -1)
            source.hasExtra("PREF_LAST_SELECTED_TAPP") -> source.getIntExtra("PREF_LAST_SELECTED_TAPP", -1)
            else -> query("tappId")?.toIntOrNull() ?: -1
        }
        if (tappId != -1) forward.putExtra(EXTRA_TAPPID, tappId)
        (source.getStringExtra(EXTRA_SITEID) ?: query("siteId"))?.let { forward.putExtra(EXTRA_SITEID, it) }
        (source.getStringExtra(EXTRA_TARGETURI) ?: query("targetUri"))?.let { forward.putExtra(EXTRA_TARGETURI, it) }
        forward.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        startActivity(forward)
        finish()
    }

    companion object {
        const val EXTRA_TAPPID = "CHAYNS_INTENT_EXTRA_TAPPID"
        const val EXTRA_SITEID = "CHAYNS_INTENT_EXTRA_SITEID"
        const val EXTRA_TARGETURI = "CHAYNS_INTENT_EXTRA_TARGETURI"
    }
}
