/*
 * Acts on the index picked in the menu built by MenuClickListener, so the order of cases here must
 * match that entry array: wipe every loop and reset the screen, show the latency controls, show a
 * message, or dismiss.
 */
package com.valtenia.valtenia

import android.app.AlertDialog
import android.content.DialogInterface
import android.view.View

class MenuItemClickListener(private val owner: MenuClickListener) :
    DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (which) {
            0 -> {
                // Get the size of all loops
                val size = MainActivity.globalObjects.allLoopObjects.size

                // Delete all the data collected by the objects
                for (i in 0 until size) {
                    // Called once for each index from 0 to size-1, with size read before the first
                    // deletion; with no loops nothing is deleted.
                    CustomDrawView.deleteLoop(i)
                }

                // Reset the bpm
                owner.activity.bpmText.text = "0"
                // Hide the add track layout
                owner.activity.trackRecorderBtnLayout.visibility = View.GONE
            }
            1 -> owner.activity.mainLatencyLayout.visibility = View.VISIBLE
            2 -> {
                val builder = AlertDialog.Builder(this.owner.activity)
                builder.setMessage("This App was made with alot of love. We are using FFMPEG in this APP, special thanks to the guys that made that libary. For the effects, we used STK(Synthesis Toolkit), special thanks to the team that made this great library! We hope you enjoy as much as we did, making it!")
                builder.show()
            }
            // Index 3 is the Back entry; dialog is asserted non-null, and any other index matches
            // no case and does nothing.
            3 -> dialog!!.dismiss()
        }
    }
}
