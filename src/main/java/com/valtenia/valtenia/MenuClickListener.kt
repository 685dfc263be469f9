/*
 * Shows a four-entry menu dialog when its view is clicked and passes the chosen index to a
 * MenuItemClickListener, which reaches the stored activity through this listener.
 */
package com.valtenia.valtenia

import android.app.AlertDialog
import android.view.View

class MenuClickListener(val activity: MainActivity) : View.OnClickListener {
    override fun onClick(v: View?) {
        val menuItems =
            arrayOf("New Project(Delete current)", "Adjust Latency", "About", "Back")
        val builder = AlertDialog.Builder(this.activity)
        builder.setItems(menuItems, MenuItemClickListener(this))
        builder.show()
    }
}
