// Stand-in for the app's native audio engine (C++ on Oboe) and the audio device under it, which
// are not rebuilt here. It keeps each loop as 16-bit stereo PCM at GlobalObjects.deviceSampleRate
// and takes its time from SystemClock.uptimeMillis(); nothing is played. The microphone is the
// WAV file named by the system property valtenia.mic, read from byte 44 and wrapping round;
// without it the input is silence.
package com.valtenia.customoboeinterface

import android.os.SystemClock
import com.valtenia.valtenia.GlobalObjects
import java.io.File
import kotlin.math.abs

object NativeBridge {

    // bytes kept for the WAV header at the start of a loop or track file
    private const val HEADER = 44

    class Loop {
        var pcm = ByteArray(0)
        var muted = false
        var delayedStart = 0L
        var volume = 1.0f
        var delay = 0.0f
        var pitch = 1.0f
        var reverb = 0.0f
        var filter = 1.0f
    }

    var mEngineHandle: Long = 0
    var loops = Array(8) { Loop() }
    var mainLoop = -1
    var smallestInBytes = 0L
    var latencyInBytes = 0L

    private var engines = 0L
    private var startTime = 0L
    private var mic = ByteArray(0)
    private var loopFiles = arrayOf<String>()
    private var trackFile = ""
    private var recordingLoop = -1
    private var recordStart = 0L
    private var trackStart = -1L

    fun createEngine(): Long = ++engines

    fun startEngine(handle: Long, loopSrcs: Array<String>, trackSrc: String) {
        loopFiles = loopSrcs
        trackFile = trackSrc
        // a loop file that already holds audio is that loop's content
        loops = Array(loopSrcs.size) { i ->
            Loop().apply {
                val bytes = File(loopSrcs[i]).let { if (it.length() > HEADER) it.readBytes() else ByteArray(0) }
                if (bytes.isNotEmpty()) pcm = bytes.copyOfRange(HEADER, HEADER + (bytes.size - HEADER) / 4 * 4)
            }
        }
        val micBytes = System.getProperty("valtenia.mic")?.let { File(it).readBytes() } ?: ByteArray(0)
        mic = if (micBytes.size > HEADER) micBytes.copyOfRange(HEADER, HEADER + (micBytes.size - HEADER) / 4 * 4) else ByteArray(0)
        mainLoop = -1
        recordingLoop = -1
        trackStart = -1
        startTime = SystemClock.uptimeMillis()
    }

    fun stopEngine(handle: Long) {
        loops = Array(8) { Loop() }
        recordingLoop = -1
        trackStart = -1
    }

    // size in bytes, play position and delayed start, three for each loop
    fun getLoopInfo(handle: Long, out: LongArray) {
        val now = position()
        for (i in loops.indices) {
            val size = loops[i].pcm.size.toLong()
            out[i * 3] = size
            out[i * 3 + 1] = if (size > 0) Math.floorMod(now - loops[i].delayedStart, size) else 0
            out[i * 3 + 2] = loops[i].delayedStart
        }
    }

    fun setToggleRecording(handle: Long, loop: Int): Boolean {
        if (recordingLoop == -1) {
            recordingLoop = loop
            recordStart = position()
            loops[loop].muted = false
            return true
        }
        val recorded = loops[recordingLoop]
        recorded.pcm = input(recordStart, position())
        recorded.delayedStart = recordStart
        File(loopFiles[recordingLoop]).writeBytes(ByteArray(HEADER) + recorded.pcm)
        recordingLoop = -1
        return false
    }

    // peak levels of the input taken so far by the recording loop, one per equal slice
    fun getAmplitudes(handle: Long, loop: Int): FloatArray {
        val out = FloatArray(360)
        if (loop == recordingLoop) peaks(input(recordStart, position()), out)
        return out
    }

    fun getLoopAmplitudes(handle: Long, loop: Int, sizeInBytes: Int, out: FloatArray) {
        val pcm = loops[loop].pcm
        peaks(if (sizeInBytes in 1 until pcm.size) pcm.copyOf(sizeInBytes) else pcm, out)
    }

    fun setToggleMute(handle: Long, loop: Int): Boolean {
        loops[loop].muted = !loops[loop].muted
        return loops[loop].muted
    }

    // empties the loop; when it was the main loop, another loop holding audio takes over
    fun resetLoop(handle: Long, loop: Int): Int {
        loops[loop] = Loop()
        if (loop != mainLoop) return -1
        mainLoop = loops.indexOfFirst { it.pcm.isNotEmpty() }
        return mainLoop
    }

    fun setToggleTrackRecording(handle: Long): Boolean {
        if (trackStart == -1L) {
            trackStart = position()
            return true
        }
        val end = position()
        val mix = ByteArray((end - trackStart).toInt())
        val playing = loops.filter { !it.muted && it.pcm.isNotEmpty() }
        for (pos in mix.indices step 2) {
            var sum = 0
            for (loop in playing) {
                val at = Math.floorMod(trackStart + pos - loop.delayedStart, loop.pcm.size.toLong()).toInt()
                sum += sample(loop.pcm, at)
            }
            sum = sum.coerceIn(-32768, 32767)
            mix[pos] = sum.toByte()
            mix[pos + 1] = (sum shr 8).toByte()
        }
        File(trackFile).writeBytes(ByteArray(HEADER) + mix)
        trackStart = -1
        return false
    }

    fun setMainLoop(handle: Long, loop: Int) { mainLoop = loop }

    fun setSmallestInBytes(handle: Long, bytes: Long) { smallestInBytes = bytes }

    fun setLatencyInBytes(handle: Long, bytes: Long) { latencyInBytes = bytes }

    fun setVolume(handle: Long, value: Float, loop: Int) { loops[loop].volume = value }

    fun setDelay(handle: Long, value: Float, loop: Int) { loops[loop].delay = value }

    fun setPitch(handle: Long, value: Float, loop: Int) { loops[loop].pitch = value }

    fun setReverb(handle: Long, value: Float, loop: Int) { loops[loop].reverb = value }

    fun setFilter(handle: Long, value: Float, loop: Int) { loops[loop].filter = value }

    // bytes of 16-bit stereo audio since the engine started
    private fun position(): Long =
        (SystemClock.uptimeMillis() - startTime) * GlobalObjects.deviceSampleRate / 1000 * 4

    private fun input(from: Long, to: Long): ByteArray {
        val out = ByteArray((to - from).toInt())
        if (mic.isNotEmpty()) for (i in out.indices) out[i] = mic[Math.floorMod(from + i, mic.size.toLong()).toInt()]
        return out
    }

    private fun sample(pcm: ByteArray, at: Int): Int = (pcm[at].toInt() and 0xff) or (pcm[at + 1].toInt() shl 8)

    private fun peaks(pcm: ByteArray, out: FloatArray) {
        val samples = pcm.size / 2
        for (slice in out.indices) {
            var peak = 0
            for (s in slice * samples / out.size until (slice + 1) * samples / out.size) {
                peak = maxOf(peak, abs(sample(pcm, s * 2)))
            }
            out[slice] = peak / 32768f
        }
    }
}
