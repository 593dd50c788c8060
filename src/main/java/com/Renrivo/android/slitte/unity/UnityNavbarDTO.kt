/*
 * Bundles the bottom tabs, which may be null, with their suffix list into one mutable data class.
 */
package com.Renrivo.android.slitte.unity

import com.Renrivo.android.chayns.api.models.Suffix
import com.Renrivo.android.slitte.data.model.Tab

import java.util.ArrayList

data class UnityNavbarDTO(
        var bottomTabs: ArrayList<Tab>?,
        var suffixes  : ArrayList<Suffix>
)
