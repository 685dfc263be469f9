/*
 * Turns pitch seek bar progress into a fraction (progress/100, so 150 becomes 1.5) and applies it
 * to the selected loop in the native engine and in its loop object.
 */
package com.valtenia.valtenia

import android.widget.SeekBar

import com.valtenia.customoboeinterface.NativeBridge

class PitchSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        NativeBridge.setPitch(NativeBridge.mEngineHandle, progress.toFloat()/100.0f, CustomDrawView.identifiedPos)

        MainActivity.globalObjects.allLoopObjects[CustomDrawView.identifiedPos].fxPitch = progress.toFloat()/100.0f
    }
}
