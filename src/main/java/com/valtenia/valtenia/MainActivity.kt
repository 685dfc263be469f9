/*
 * Runs the looper screen. onCreate restores the loops, bar, main loop and latency that onPause
 * saved, wires the seek bars and buttons, and starts a consent check. startEngine runs only once
 * both permissions are granted. It creates the native engine with the loop and track files,
 * replays the restored mute, effect and tempo settings into it, and starts a task that every 30 ms
 * reads loop info, derives the tempo from the first loop and redraws. State lives in static fields
 * here and in GlobalObjects, so onDestroy stops the engine and clears the recording flags for the
 * next instance.
 */
package com.valtenia.valtenia

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.arthenica.mobileffmpeg.Config
import com.arthenica.mobileffmpeg.FFmpeg
import com.daimajia.androidanimations.library.YoYo
import com.google.ads.consent.ConsentInformation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.gson.ExclusionStrategy
import com.google.gson.FieldAttributes
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.valtenia.customoboeinterface.NativeBridge

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext

import java.io.File

class MainActivity : AppCompatActivity() {

    companion object {
        /**
         * onCreate replaces this for each new activity, so a reference kept from before a restart
         * points at stale loops.
         */
        var globalObjects = GlobalObjects()

        /**
         * Both paints are shared by every instance, and onCreate sets their colours and strokes
         * each time before the refresh task draws with them.
         */
        val curvePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        val markerPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // drawOnStart maps 360 slots onto this and reads one entry past the last slot it reaches
        var drawRefArray = FloatArray(720)
        var jniAmplitudes = FloatArray(0)

        // size in bytes, play position and delayed start of each loop
        var loopInfoArray = LongArray(24)

        // set once the engine has been asked to start for the current view
        var gotFromPrefs = false

        private val PERMISSIONS = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        /**
         * A 30 ms gap between refreshes gives about 33 redraws per second.
         */
        private const val REFRESH_MS = 30L
    }

    lateinit var bpmText: TextView
    lateinit var trackRecorderBtnLayout: LinearLayout
    lateinit var mainLatencyLayout: LinearLayout
    lateinit var volumeSeekBar: SeekBar
    lateinit var delaySeekBar: SeekBar
    lateinit var pitchSeekBar: SeekBar
    lateinit var reverbSeekBar: SeekBar
    lateinit var filterSeekBar: SeekBar
    lateinit var latencySeekBar: SeekBar
    lateinit var trackRecorderBtn: FloatingActionButton
    lateinit var trackRecorderPlayBtn: FloatingActionButton
    lateinit var trackRecorderShareBtn: FloatingActionButton
    var yoYoString: YoYo.YoYoString? = null
    var ffmpegJob: Job? = null

    private lateinit var customDrawView: CustomDrawView
    private val handler = Handler(Looper.getMainLooper())
    /**
     * The task reposts itself after each run and keeps going until removeCallbacks. Every place
     * that posts it removes it first, so only one chain ever runs.
     */
    private val refresh = object : Runnable {
        override fun run() {
            refreshLoops()
            handler.postDelayed(this, REFRESH_MS)
        }
    }

    // bitmaps and canvas are drawn anew at start, so they are not saved
    private val gson: Gson = GsonBuilder().setExclusionStrategies(object : ExclusionStrategy {
        override fun shouldSkipField(f: FieldAttributes) = false
        override fun shouldSkipClass(clazz: Class<*>) = clazz == Bitmap::class.java || clazz == Canvas::class.java
    }).create()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        curvePaint.color = ContextCompat.getColor(this, R.color.colorRecording)
        curvePaint.style = Paint.Style.STROKE
        curvePaint.strokeWidth = 2f
        markerPaint.color = ContextCompat.getColor(this, R.color.colorRecordingActive)
        markerPaint.style = Paint.Style.STROKE
        markerPaint.strokeWidth = 4f

        // loops, effects, mute and tempo of the last session
        globalObjects = GlobalObjects()
        // This file and these key names must match what onPause writes.
        val prefs = getSharedPreferences("valtenia", MODE_PRIVATE)
        val savedLoops = prefs.getString("loops", null)
        // On a first run nothing is saved, so the eight default loops from GlobalObjects stay.
        if (savedLoops != null) {
            // The saved list replaces the defaults, so the number of loops comes from what was
            // saved.
            globalObjects.allLoopObjects.clear()
            globalObjects.allLoopObjects.addAll(gson.fromJson<List<LoopObject>>(savedLoops, LoopObjectListType().type))
        }
        // The defaults 0 and -1 mean no bar and no main loop, which is the empty-session case
        // refreshLoops looks for.
        GlobalObjects.smallestBarInMs = prefs.getInt("smallestBarInMs", 0)
        GlobalObjects.mainLoop = prefs.getInt("mainLoop", -1)
        GlobalObjects.setLatencyInMs(prefs.getInt("latency", 0))

        customDrawView = findViewById(R.id.customDrawView)
        bpmText = findViewById(R.id.bpmText)
        trackRecorderBtnLayout = findViewById(R.id.trackBtnLayout)
        mainLatencyLayout = findViewById(R.id.mainLatencyLayout)
        volumeSeekBar = findViewById(R.id.volumeSeekBar)
        delaySeekBar = findViewById(R.id.delaySeekBar)
        pitchSeekBar = findViewById(R.id.pitchSeekBar)
        reverbSeekBar = findViewById(R.id.reverbSeekBar)
        filterSeekBar = findViewById(R.id.filterSeekBar)
        latencySeekBar = findViewById(R.id.latencySeekBar)
        trackRecorderBtn = findViewById(R.id.trackRecorderBtn)
        trackRecorderPlayBtn = findViewById(R.id.trackRecorderPlayBtn)
        trackRecorderShareBtn = findViewById(R.id.trackRecorderShareBtn)

        volumeSeekBar.setOnSeekBarChangeListener(VolumeSeekBarListener())
        delaySeekBar.setOnSeekBarChangeListener(DelaySeekBarListener())
        pitchSeekBar.setOnSeekBarChangeListener(PitchSeekBarListener())
        reverbSeekBar.setOnSeekBarChangeListener(ReverbSeekBarListener())
        filterSeekBar.setOnSeekBarChangeListener(FilterSeekBarListener())
        latencySeekBar.setOnSeekBarChangeListener(LatencySeekBarListener())
        findViewById<View>(R.id.menuBtn).setOnClickListener(MenuClickListener(this))
        trackRecorderBtn.setOnClickListener(TrackButtonClickListener(this))
        trackRecorderShareBtn.setOnClickListener(FfmpegClickListener(this))
        trackRecorderPlayBtn.setOnClickListener { togglePlayer() }

        ConsentInformation.getInstance(this).requestConsentInfoUpdate(ConsentListener(true, this))
    }

    /**
     * Both permissions must be granted here. Otherwise the request goes out with code 1, and the
     * engine start moves to onRequestPermissionsResult.
     */
    fun reqPermissionsAndStart() {
        if (PERMISSIONS.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            startEngine()
        } else {
            ActivityCompat.requestPermissions(this, PERMISSIONS, 1)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // requestCode is not checked. An empty result, as from a cancelled request, or any single
        // denial leaves the engine unstarted until permissions are asked again.
        if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
            startEngine()
        }
    }

    private fun startEngine() {
        // The folder must exist before the engine is handed paths inside it.
        HelperFunctions.createMainFolder()

        val loops = globalObjects.allLoopObjects
        // A non-zero handle marks a running engine: onResume checks it, and onDestroy sets it back
        // to 0.
        NativeBridge.mEngineHandle = NativeBridge.createEngine()
        // Paths go in list order, so the index i in every later engine call names the same loop.
        NativeBridge.startEngine(NativeBridge.mEngineHandle, Array(loops.size) { loops[it].fileSrc }, GlobalObjects.trackSrc)

        // the engine starts with every loop audible and neutral effects
        for (i in 0 until loops.size) {
            if (loops[i].muted) {
                // setToggleMute flips the engine's state and returns the new one. Storing that
                // result keeps the Kotlin flag matched to the engine: a saved muted loop is
                // toggled once and stays muted.
                loops[i].muted = NativeBridge.setToggleMute(NativeBridge.mEngineHandle, i)
            }
            NativeBridge.setVolume(NativeBridge.mEngineHandle, loops[i].fxVolume, i)
            NativeBridge.setDelay(NativeBridge.mEngineHandle, loops[i].fxDelay, i)
            NativeBridge.setPitch(NativeBridge.mEngineHandle, loops[i].fxPitch, i)
            NativeBridge.setReverb(NativeBridge.mEngineHandle, loops[i].fxReverbRoomsize, i)
            NativeBridge.setFilter(NativeBridge.mEngineHandle, loops[i].fxFilter, i)
        }
        // The bar moves in steps of 4 ms, so 100 ms of latency gives progress 25.
        latencySeekBar.progress = GlobalObjects.latencyMs / 4
        if (GlobalObjects.smallestBarInMs > 0) {
            // Converts bar ms to bytes at 4 bytes per frame: 1000 ms gives 1000 * 48000 * 4 / 1000
            // = 192000. The product is taken as Long because as Int it would overflow for bars
            // longer than 11184 ms.
            setTempo(GlobalObjects.smallestBarInMs.toLong() * GlobalObjects.deviceSampleRate * 4 / 1000)
        }

        HelperFunctions.drawOnStart()

        // Removing first keeps a second startEngine call from starting a second refresh chain.
        handler.removeCallbacks(refresh)
        handler.post(refresh)
    }

    private fun refreshLoops() {
        // Until the canvas is ready the engine is not read and nothing is drawn, but the task
        // still reposts itself and tries again 30 ms later.
        if (!GlobalObjects.canvasIsReady) {
            return
        }
        // Fills three entries per loop (8 * 3 = 24). The entry at loop * 3 is that loop's size in
        // bytes, read below.
        NativeBridge.getLoopInfo(NativeBridge.mEngineHandle, loopInfoArray)

        // the first loop of an empty session sets the bar
        val mainLoop = GlobalObjects.mainLoop
        // This only runs while no bar is set and a main loop is chosen. A size that gives 0 ms,
        // such as 0 bytes, leaves the bar at 0, so the check repeats on the next tick.
        if (GlobalObjects.smallestBarInMs == 0 && mainLoop != -1) {
            val barInBytes = loopInfoArray[mainLoop * 3]
            // Converts bytes to ms with integer division: 192000 bytes gives 192000 * 1000 /
            // 192000 = 1000 ms, and 96000 gives 500.
            GlobalObjects.smallestBarInMs = (barInBytes * 1000 / (GlobalObjects.deviceSampleRate * 4)).toInt()
            if (GlobalObjects.smallestBarInMs > 0) {
                setTempo(barInBytes)
            }
        }

        // The disc turns on every tick, and the recording curve is drawn only while a loop
        // records.
        HelperFunctions.rotateDisc(curvePaint)
        if (GlobalObjects.isRecording) {
            HelperFunctions.drawWhileRecording(curvePaint, markerPaint)
        }
        // Invalidating makes the view draw the bitmaps updated above.
        customDrawView.invalidate()
    }

    // tells the engine the bar and main loop, and shows the tempo at four beats to the bar
    private fun setTempo(barInBytes: Long) {
        NativeBridge.setSmallestInBytes(NativeBridge.mEngineHandle, barInBytes)
        NativeBridge.setMainLoop(NativeBridge.mEngineHandle, GlobalObjects.mainLoop)
        // Both callers reach this only with smallestBarInMs above 0, which the division needs;
        // 1000 ms gives 4 * 60000 / 1000 = 240.
        bpmText.text = (4 * 60000 / GlobalObjects.smallestBarInMs).toString()
    }

    private fun togglePlayer() {
        // Without a recorded track there is no player, so the button does nothing.
        val player = GlobalObjects.trackMediaPlayer ?: return
        if (GlobalObjects.trackPlayerIsPlaying) {
            player.pause()
            trackRecorderPlayBtn.setImageResource(R.drawable.ic_playbtntry1)
        } else {
            player.start()
            trackRecorderPlayBtn.setImageResource(R.drawable.ic_pausebtntry1)
        }
        // The flag, not the player, decides the next branch, so it flips only after the action and
        // the icon change.
        GlobalObjects.trackPlayerIsPlaying = !GlobalObjects.trackPlayerIsPlaying
    }

    /**
     * track.wav becomes track.mp3 in the same folder.
     */
    private fun mp3File() = File(GlobalObjects.trackSrc.removeSuffix(".wav") + ".mp3")

    // the track as an MP3 beside it, encoded off the main thread
    suspend fun doffmpeg() = withContext(Dispatchers.IO) {
        // The statistics callback is registered before execute so it gets progress while the
        // encoding runs.
        Config.enableStatisticsCallback(FfmpegStatisticsCallback())
        // -y overwrites an MP3 left from an earlier share, so each run encodes the current track;
        // the return code is only printed.
        val rc = FFmpeg.execute(arrayOf("-y", "-i", GlobalObjects.trackSrc, mp3File().path))
        println("dbg ffmpeg rc $rc")
    }

    fun shareFullTrack() {
        val mp3 = mp3File()
        // Until doffmpeg has written the MP3, nothing is shared.
        if (!mp3.exists()) {
            return
        }
        // The authority has to match a FileProvider declared for this package, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", mp3)
        val intent = Intent(Intent.ACTION_SEND)
        intent.type = "audio/mpeg"
        intent.putExtra(Intent.EXTRA_STREAM, uri)
        // The read grant lets the chosen app open the content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(Intent.createChooser(intent, "Share track"))
    }

    override fun onResume() {
        super.onResume()
        // Before the first startEngine there is no engine, and startEngine posts the task itself.
        if (NativeBridge.mEngineHandle != 0L) {
            handler.removeCallbacks(refresh)
            handler.post(refresh)
        }
    }

    override fun onPause() {
        super.onPause()
        // Refreshing stops while paused. The values written below are what onCreate reads back,
        // and apply writes them asynchronously.
        handler.removeCallbacks(refresh)
        getSharedPreferences("valtenia", MODE_PRIVATE).edit()
            .putString("loops", gson.toJson(globalObjects.allLoopObjects))
            .putInt("smallestBarInMs", GlobalObjects.smallestBarInMs)
            .putInt("mainLoop", GlobalObjects.mainLoop)
            .putInt("latency", GlobalObjects.latencyMs)
            .apply()
    }

    override fun onDestroy() {
        super.onDestroy()
        handler.removeCallbacks(refresh)
        // Setting the handle to 0 afterwards keeps onResume from restarting refreshes for a
        // stopped engine.
        NativeBridge.stopEngine(NativeBridge.mEngineHandle)
        NativeBridge.mEngineHandle = 0
        // The player is released and cleared so the next instance starts without this one's
        // player.
        GlobalObjects.trackMediaPlayer?.release()
        GlobalObjects.trackMediaPlayer = null

        // nothing records once the engine stops, and the next view starts it again
        GlobalObjects.isRecording = false
        GlobalObjects.whichLoopRecording = -1
        GlobalObjects.isTrackRecording = false
        GlobalObjects.trackRecordingState = 0
        GlobalObjects.trackPlayerIsPlaying = false
        // Clearing this lets the next instance ask the engine to start again.
        gotFromPrefs = false
    }
}
