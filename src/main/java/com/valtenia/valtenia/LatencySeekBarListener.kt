package com.valtenia.valtenia

import android.widget.SeekBar

import com.valtenia.customoboeinterface.NativeBridge

class LatencySeekBarListener : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar, sliderProgress: Int, fromUser: Boolean) {
        // Get the progress of the slider, and multiply it by 4
        var progress = sliderProgress.toFloat() * 4
        // Pass the latency to the native engine
        NativeBridge.setLatencyInBytes(NativeBridge.mEngineHandle, progress.toLong())
        // Store the latency in ms
        GlobalObjects.setLatencyInMs(progress.toInt())
    }

    /**
     * These handlers are empty because only progress changes are acted on.
     */
    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    override fun onStopTrackingTouch(seekBar: SeekBar?) {}
}
