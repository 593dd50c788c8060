package com.Renrivo.android.slitte

import android.os.Bundle
import android.view.View
import com.Renrivo.android.slitte.databinding.ActivityPreferenceBinding
import com.Renrivo.android.slitte.fragments.preference.SlittePreferenceFragment

/** The app's settings screen (the first internal screen a page may open, SlittePreferenceFragment's settings); its instance is known while it is open. */
class SlittePreferenceActivity : BaseFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefActivity = this
        val binding = ActivityPreferenceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.settings_title)
        binding.tvSitesTitle.text = getString(R.string.location_name)
        binding.rlPushSites.visibility = View.GONE
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().add(R.id.mainScroll, SlittePreferenceFragment()).commit()
        }
    }

    override fun onDestroy() {
        if (prefActivity === this) prefActivity = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var prefActivity: SlittePreferenceActivity? = null
            private set
    }
}
