/*
 * Filters the menu's full account list by name prefix and hands the result to the sub-accounts
 * adapter. Android's Filter runs performFiltering on a worker thread and then publishResults on
 * the UI thread. publishResults swaps the adapter's list and notifies the adapter. It then resizes
 * the list view to match the new item count and lays out both the list and the content view again.
 */
package com.Renrivo.android.slitte.components

import android.content.res.Resources
import android.widget.Filter
import android.widget.LinearLayout
import com.Renrivo.android.sdk.login.tobit.models.GuardedAccount
import com.Renrivo.android.slitte.R
import java.util.ArrayList
import java.util.Locale

internal class SubAccountsFilter(private val adapter: AccountsMenu.SubAccountsArrayAdapter,
                                 val menu: AccountsMenu) : Filter() {

    override fun publishResults(filterText: CharSequence?, filterResults: FilterResults) {
        if (filterResults.count == 0) {
            adapter.accountsList = ArrayList()
        } else {
            adapter.accountsList = filterResults.values as ArrayList<GuardedAccount>
        }
        adapter.notifyDataSetChanged()
        menu.listviewParams = menu.accountsListView?.layoutParams as LinearLayout.LayoutParams
        // more than 7 entries: cap the list at the menu's maximum height, otherwise fit it to its items
        if(adapter.accountsList!!.size > 7){
            menu.listviewParams.height = menu.menuMaxHeight
        }else{
            // The height is the item height times the entry count, plus 30dp in pixels. For
            // example, a 48px item, 3 entries and density 2 give 144 + 60 = 204.
            val heightPixels = (adapter.mContext.resources.getDimension(R.dimen.account_menu_item_height) * adapter.accountsList!!.size).toInt() + ( (30 * Resources.getSystem().displayMetrics.density ).toInt())
            menu.listviewParams.height = heightPixels
        }
        menu.accountsListView?.requestLayout()
        menu.contentLayout?.requestLayout()

    }

    override fun performFiltering(srcText: CharSequence): FilterResults {
        val filterResults = FilterResults()
        // An empty query returns the menu's full list object itself as the result.
        if (srcText.isEmpty()) {
            filterResults.count = menu.fullAccountsList!!.size
            filterResults.values = menu.fullAccountsList

        } else {
            val resultList: MutableList<GuardedAccount> = ArrayList()

            // The query and the names are both lowercased in the default locale, so matching
            // ignores case.
            val filterText = srcText.toString().toLowerCase(Locale.getDefault())

            menu.fullAccountsList!!.forEach {
                val value = it.firstname + " " + it.lastname
                // Only the start of "firstname lastname" is matched, so typing just a last name
                // finds nothing.
                if (value.toLowerCase(Locale.getDefault()).startsWith(filterText))  resultList.add(it)
            }

            filterResults.count = resultList.size
            filterResults.values = resultList

        }
        return filterResults
    }

}
