/*
 * Applies the volume seek bar to the loop selected in CustomDrawView. progress/100 (80 becomes
 * 0.8) is sent to the native engine and saved as that loop's fxVolume. identifiedPos must be a
 * valid index into allLoopObjects.
 */
package com.valtenia.valtenia

import android.widget.SeekBar

import com.valtenia.customoboeinterface.NativeBridge

class VolumeSeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onStartTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onStopTrackingTouch(seekBar: SeekBar?) {

    }

    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
        NativeBridge.setVolume(NativeBridge.mEngineHandle, progress.toFloat()/100.0f, CustomDrawView.identifiedPos)
        println("oski change ${CustomDrawView.identifiedPos}")
        MainActivity.globalObjects.allLoopObjects[CustomDrawView.identifiedPos].fxVolume = progress.toFloat()/100.0f
    }
}
