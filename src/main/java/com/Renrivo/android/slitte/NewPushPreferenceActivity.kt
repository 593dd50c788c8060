package com.Renrivo.android.slitte

import android.os.Bundle
import android.view.View
import com.Renrivo.android.slitte.databinding.ActivityPreferenceBinding

/** The push settings screen; its instance is known while it is open. */
class NewPushPreferenceActivity : BaseFragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        instance = this
        val binding = ActivityPreferenceBinding.inflate(layoutInflater)
        setContentView(binding.root)
        title = getString(R.string.push_settings_title)
        binding.tvSitesTitle.visibility = View.GONE
        binding.tvPushTitle.text = getString(R.string.push_settings_title)
    }

    override fun onDestroy() {
        if (instance === this) instance = null
        super.onDestroy()
    }

    companion object {
        @JvmStatic
        var instance: NewPushPreferenceActivity? = null
            private set
    }
}
