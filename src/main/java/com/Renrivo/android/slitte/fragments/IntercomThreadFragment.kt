package com.Renrivo.android.slitte.fragments

import com.Renrivo.android.colors.ColorManager
import com.Renrivo.android.slitte.fragments.base.BaseFragment

/** An intercom (messages) thread shown as a tapp; it follows the app's colour mode. */
class IntercomThreadFragment : BaseFragment() {
    fun reloadColorMode() {
        view?.setBackgroundColor(ColorManager.getINSTANCE().tappBackground)
    }
}
