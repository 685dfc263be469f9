/*
 * Maps the delay seek bar position to a delay amount for the loop selected in CustomDrawView, then
 * sends it to the native engine and stores it on that loop object.
 */
package com.valtenia.valtenia

import android.widget.SeekBar

import com.valtenia.customoboeinterface.NativeBridge

class DelaySeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        // Positions 1 to 3 each halve the delay (1 gives 0.25, 3 gives 0.0625); 0 or any other
        // position gives 0.0, which turns the delay off.
        val tmpDelay = when (progress) {
            1 -> 0.25f
            2 -> 0.125f
            3 -> 0.0625f
            else -> 0.0f
        }
        NativeBridge.setDelay(NativeBridge.mEngineHandle, tmpDelay, CustomDrawView.identifiedPos)

        MainActivity.globalObjects.allLoopObjects[CustomDrawView.identifiedPos].fxDelay = tmpDelay
        println("oski delay progress $tmpDelay")
    }
}
