/*
 * Shows the add-account view only while currentAccount is 0 and removes it from the layout
 * otherwise.
 */
package com.Renrivo.android.slitte.components

import android.view.View

internal fun AccountsMenu.updateAddAccountVisibility() {
    if (currentAccount == 0) {
        addAccountView?.visibility = View.VISIBLE
    } else {
        addAccountView?.visibility = View.GONE
    }
}
