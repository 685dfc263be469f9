// Small replacement for mobile-ffmpeg, which is not served here and whose native code would not
// load: only the members the app calls. It takes the input after -i and the output as the last
// argument, hands the WAV to MP3 encoding to de.sciss.jump3r and reports the encoded time to the
// statistics callback.
package com.arthenica.mobileffmpeg

import de.sciss.jump3r.Main
import java.io.File
import java.io.RandomAccessFile

class Statistics(val videoFrameNumber: Int, val time: Long)

interface StatisticsCallback {
    fun apply(newStatistics: Statistics)
}

object Config {
    const val RETURN_CODE_SUCCESS = 0

    var statisticsCallback: StatisticsCallback? = null

    fun enableStatisticsCallback(callback: StatisticsCallback?) {
        statisticsCallback = callback
    }
}

object FFmpeg {
    private const val RETURN_CODE_FAILURE = 1

    /**
     * Uses only the input after -i and the last argument; mobile-ffmpeg passes every argument to
     * ffmpeg.
     */
    fun execute(arguments: Array<String>): Int {
        val inputAt = arguments.indexOf("-i") + 1
        if (inputAt == 0 || inputAt >= arguments.size - 1) return RETURN_CODE_FAILURE
        val input = File(arguments[inputAt])
        // a WAV that holds no more than its 44 header bytes has nothing to encode
        if (input.length() <= 44) return RETURN_CODE_FAILURE
        val output = File(arguments.last())
        if (output.exists()) output.delete()
        if (Main().run(arrayOf(input.path, output.path)) != 0) return RETURN_CODE_FAILURE
        // time encoded in ms, from the byte rate in the WAV header
        val byteRate = RandomAccessFile(input, "r").use { it.seek(28); Integer.reverseBytes(it.readInt()) }
        Config.statisticsCallback?.apply(Statistics(0, (input.length() - 44) * 1000 / byteRate))
        return Config.RETURN_CODE_SUCCESS
    }
}
