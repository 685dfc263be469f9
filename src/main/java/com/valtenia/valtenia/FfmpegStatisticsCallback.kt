/*
 * Logs each ffmpeg progress report, with its video frame number and time, under the mobile-ffmpeg
 * tag.
 */
package com.valtenia.valtenia

import android.util.Log

import com.arthenica.mobileffmpeg.Statistics
import com.arthenica.mobileffmpeg.StatisticsCallback

class FfmpegStatisticsCallback : StatisticsCallback {

    override fun apply(newStatistics: Statistics) {
        // Log the ffmpeg progress
        Log.d("mobile-ffmpeg", String.format("frame: %d, time: %d", newStatistics.videoFrameNumber, newStatistics.time))
    }
}
