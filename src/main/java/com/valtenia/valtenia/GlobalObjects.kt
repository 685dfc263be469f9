package com.valtenia.valtenia

import android.media.MediaPlayer
import android.os.Environment
import java.io.File

class GlobalObjects {

    companion object {
        // the track file, in the folder that HelperFunctions.createMainFolder makes
        val trackSrc: String
            get() = "${mainFolder()}/track.wav"

        // the engine's sample rate
        val deviceSampleRate = 48000

        /**
         * 0 until a main loop sets the bar; refreshLoops fills it in.
         */
        var smallestBarInMs = 0
        /**
         * -1 means no main loop.
         */
        var mainLoop = -1
        var whichLoopRecording = -1
        var isRecording = false
        var isTrackRecording = false
        var canvasIsReady = false

        // 0 idle, 1 recording, 2 recorded (TrackButtonClickListener)
        var trackRecordingState = 0
        var trackMediaPlayer: MediaPlayer? = null
        var trackPlayerIsPlaying = false
        var latencyMs = 0

        fun setLatencyInMs(ms: Int) {
            latencyMs = ms
        }

        private fun mainFolder() = "${Environment.getExternalStorageDirectory().absolutePath}/valtenia2"
    }

    val allLoopObjects = ArrayList<LoopObject>().apply { repeat(8) { add(LoopObject()) } }

    // one file per loop, created when missing
    fun setupLoopFiles() {
        for (i in 0 until allLoopObjects.size) {
            val file = File("${mainFolder()}/loop$i.wav")
            // An existing file keeps its audio; createNewFile throws if the folder is missing.
            if (!file.exists()) {
                file.createNewFile()
            }
            allLoopObjects[i].fileSrc = file.path
        }
    }

    // 2 columns x 4 rows, each cell fitting the h/4 square bitmap of its loop
    fun setupLoopPositions(w: Int, h: Float) {
        for (i in 0 until allLoopObjects.size) {
            // Example with w = 1080: even loops sit at x 270 and odd ones at 810; loop 5 is in the
            // third row, at y 5h/8.
            allLoopObjects[i].centerPos[0] = w / 4f * (1 + 2 * (i % 2))
            allLoopObjects[i].centerPos[1] = h / 8f * (1 + 2 * (i / 2))
        }
    }
}
