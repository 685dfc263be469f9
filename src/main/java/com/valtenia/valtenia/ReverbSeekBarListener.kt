/*
 * Turns reverb seek bar progress into a fraction (progress/100, so 30 becomes 0.3), sends it to
 * the native engine and saves it as the selected loop's fxReverbRoomsize.
 */
package com.valtenia.valtenia

import android.widget.SeekBar

import com.valtenia.customoboeinterface.NativeBridge

class ReverbSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        NativeBridge.setReverb(NativeBridge.mEngineHandle, progress.toFloat()/100.0f, CustomDrawView.identifiedPos)

        MainActivity.globalObjects.allLoopObjects[CustomDrawView.identifiedPos].fxReverbRoomsize = progress.toFloat()/100.0f
    }
}
