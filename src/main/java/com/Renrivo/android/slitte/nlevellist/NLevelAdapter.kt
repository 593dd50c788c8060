/*
 * Backs a list view of a tree of NLevelItem entries, showing only the rows whose ancestors are all
 * expanded. The full tree is kept in list, while filtered holds the visible subset and answers
 * every position-based adapter call. After a row is toggled, NLevelFilter.filter recomputes
 * filtered on a background coroutine and publishes it on the main thread, dropping any result that
 * a later filter call has superseded. The lookup methods search the full list by name, display
 * text, id or position, skipping admin-type tabs while the host activity is in user mode.
 */
package com.Renrivo.android.slitte.nlevellist

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import com.Renrivo.android.slitte.Globals
import com.Renrivo.android.slitte.data.model.Tab
import com.Renrivo.android.slitte.data.model.TabGroup
import com.Renrivo.android.slitte.manager.TabManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger

class NLevelAdapter(activity: Activity, list: List<NLevelItem>) : BaseAdapter() {
    private val activityInfo: IActivityInfo
    var list: List<NLevelItem> = list
    /**
     * Relies on list being declared above, so that it is already assigned when filterItems runs
     * during construction.
     */
    var filtered: List<NLevelListItem> = filterItems()
    var selectedTab: NLevelItem? = null
    /**
     * Bumped on each filter call, so that only the most recent computation gets published.
     */
    private val filterGeneration = AtomicInteger()

    init {
        // The activity must implement IActivityInfo, or construction throws a ClassCastException.
        activityInfo = activity as IActivityInfo
    }

    private fun setFiltered(filtered: ArrayList<NLevelListItem>) {
        this.filtered = filtered
    }

    override fun isEnabled(position: Int): Boolean {
        // Positions refer to the visible (filtered) rows
        return (filtered[position] as NLevelItem).isEnabled
    }

    override fun getCount(): Int {
        return filtered.size
    }

    override fun getItem(i: Int): NLevelListItem {
        return filtered[i]
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Returns the item's own view and ignores convertView, so each row keeps the same view
        // instance.
        return getItem(position).view
    }

    val filter: NLevelFilter
        get() = NLevelFilter()

    /**
     * Replaces the visible rows and notifies the list, so it has to run on the main thread, as
     * filter arranges.
     */
    suspend fun postItemsFilter(result: ArrayList<NLevelListItem>) {
        setFiltered(result)
        notifyDataSetChanged()
    }

    /**
     * Root items are always kept. A nested item is kept only if walking up its parents reaches
     * null without meeting a collapsed one. For example, with C under an expanded B under a
     * collapsed A, the walk stops at A, so C is hidden.
     */
    fun filterItems(): List<NLevelListItem> {
        val result: MutableList<NLevelListItem> = ArrayList()
        for (item in list) {
            if (item.getParent() == null) {
                result.add(item)
                continue
            }
            var parent = item.getParent()
            while (parent != null) {
                if (parent.isExpanded) {
                    parent = parent.getParent()
                } else {
                    break
                }
            }
            if (parent == null) {
                result.add(item)
            }
        }
        return result
    }

    inner class NLevelFilter {

        // Computes the visible items in the background and publishes them on the main thread
        fun filter() {
            val filterTask: CoroutineScope = CoroutineScope(Dispatchers.Default)
            // Taken before launching, so a call made later invalidates this one even if this one
            // finishes last.
            val generation = filterGeneration.incrementAndGet()
            filterTask.launch {
                val result = ArrayList(filterItems())
                withContext(Dispatchers.Main) {
                    // If call 1 finishes after call 2 has incremented the counter, then 1 is not
                    // equal to 2 and the stale result is discarded.
                    if (generation == filterGeneration.get()) {
                        postItemsFilter(result)
                    }
                }
            }
        }
    }

    fun toggle(position: Int) {
        // Positions past the visible rows are ignored.
        if (position < filtered.size)
        {
            val item = filtered[position]
            selectedTab = item as NLevelItem?
            item.toggle()
        }
    }

    /**
     * Returns the first match in list order, checking the tab's name before its subTapp's name. A
     * null name gives null.
     */
    fun getTappByName(name: String?): TappChooseResult? {
        var tapp: Tab
        if (name!= null) {
            for (item in list) {
                if (activityInfo.userMode == Globals.eUserModes.User &&
                        (item.wrappedObject as TabWrap).tab.type == TabGroup.TYPE.ADMIN.ordinal) {
                    continue
                }

                if (((item.wrappedObject as TabWrap).tab.name as String).equals(name, ignoreCase = true)) {
                    return TappChooseResult((item.wrappedObject as TabWrap).tab)
                }
                tapp = (item.wrappedObject as TabWrap).tab
                if (tapp.subTapp != null && tapp.subTapp.name != null && tapp.subTapp.name.equals(name, ignoreCase = true)) {
                    return TappChooseResult(tapp.subTapp)
                }
            }
        }
        return null
    }

    /**
     * Same search as getTappByName, except that the subTapp is matched on its text.
     */
    fun getTappByShowName(showName: String?): TappChooseResult? {
        var tapp: Tab
        if (showName != null) {
            for (item in list) {
                if (activityInfo.userMode == Globals.eUserModes.User &&
                    (item.wrappedObject as TabWrap).tab.type == TabGroup.TYPE.ADMIN.ordinal) {
                    continue
                }

                if (((item.wrappedObject as TabWrap).tab.name as String).equals(showName, ignoreCase = true)) {
                    return TappChooseResult((item.wrappedObject as TabWrap).tab)
                }
                tapp = (item.wrappedObject as TabWrap).tab
                if (tapp.subTapp != null && tapp.subTapp.text != null && tapp.subTapp.text.equals(showName, ignoreCase = true)) {
                    return TappChooseResult(tapp.subTapp)
                }
            }
        }
        return null
    }

    fun getTappByTappId(tappID: Int): TappChooseResult? {
        for (item in list) {
            if (activityInfo.userMode == Globals.eUserModes.User &&
                (item.wrappedObject as TabWrap).tab.type == TabGroup.TYPE.ADMIN.ordinal) {
                continue
            }

            // The tab's own id is checked before its subTapp's id.
            if ((item.wrappedObject as TabWrap).tab.tappID == tappID) {
                return TappChooseResult((item.wrappedObject as TabWrap).tab)
            }
            if ((item.wrappedObject as TabWrap).tab.subTapp != null && (item.wrappedObject as TabWrap).tab.subTapp.tappID == tappID) {
                return TappChooseResult((item.wrappedObject as TabWrap).tab.subTapp)
            }
        }
        return null
    }

    /**
     * Counts positions over the full list, not the visible rows, and skipped admin tabs take no
     * position. For example, for [user, admin, user] in user mode, position 1 returns the third
     * entry.
     */
    fun getTappByPosition(position: Int, onlyNormalTapp: Boolean): TappChooseResult? {
        var counter = 0
        for (item in list) {
            if (activityInfo.userMode == Globals.eUserModes.User &&
                    (item.wrappedObject as TabWrap).tab.type == TabGroup.TYPE.ADMIN.ordinal) {
                continue
            }

            (item.wrappedObject as TabWrap).tab.tappID
            if (position == counter) {
                return TappChooseResult((item.wrappedObject as TabWrap).tab)
            }
            counter++
        }
        return null
    }

    fun getFirstTapp(tappID: Int): TappChooseResult {
        // Delegates to the TabManager singleton.
        return TappChooseResult(TabManager.getINSTANCE().findFirstTappInGroup(tappID))
    }

    class TappChooseResult(tapp: Tab) {
        val tapp: Tab

        init {
            this.tapp = tapp
        }
    }

    /**
     * Contract the host activity must satisfy. Its userMode decides whether admin tabs are hidden
     * from the lookups.
     */
    interface IActivityInfo {
        val userMode: Globals.eUserModes?
        val isAdmin: Boolean

        fun toggleMode(mode: Globals.eUserModes?)
    }
}
