/*
 * Drives MainActivity under Robolectric with native graphics. Each test builds the activity, taps
 * or long-presses discs by sending touch events at the loops' centres, and advances the paused
 * main-looper clock. That lets the 30 ms refresh task and recordings run in simulated time, after
 * which the test checks loop sizes, files, tempo, views and the state NativeBridge exposes. setUp
 * writes a one-second sine WAV as microphone input, and tearDown destroys every activity still
 * alive. Recording times turn into bytes at 192 per ms, which is 48000 frames of 4 bytes per
 * second.
 */
package com.valtenia.valtenia

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdView
import com.sothree.slidinguppanel.SlidingUpPanelLayout
import com.valtenia.customoboeinterface.NativeBridge
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class MainActivityTest {

    /**
     * Every built controller is kept so tearDown can destroy the ones a test left running.
     */
    private val controllers = ArrayList<ActivityController<MainActivity>>()
    private lateinit var activity: MainActivity
    private val view get() = activity.findViewById<CustomDrawView>(R.id.customDrawView)
    /**
     * The loops are read through MainActivity each time, since each onCreate replaces
     * globalObjects.
     */
    private val loops get() = MainActivity.globalObjects.allLoopObjects

    @Before
    fun setUp() {
        // the microphone: a 440 Hz sine at half scale, 16-bit stereo at 48 kHz
        val pcm = ByteBuffer.allocate(48000 * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 48000) {
            // The same sample goes to left and right, and 16384 is half of 32768, the 16-bit full
            // scale.
            val s = (16384 * sin(2 * Math.PI * 440 * i / 48000)).toInt().toShort()
            pcm.putShort(s).putShort(s)
        }
        val mic = File.createTempFile("mic", ".wav")
        // The 44 leading zero bytes leave room for the header written next. The file's path goes
        // into the valtenia.mic property, which tearDown clears.
        mic.writeBytes(ByteArray(44) + pcm.array())
        HelperFunctions.writeWavHeader(mic, 2, 48000, 16)
        System.setProperty("valtenia.mic", mic.path)
    }

    @After
    fun tearDown() {
        // Activities a test already destroyed are skipped, such as the first instance in the
        // restart tests.
        controllers.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        System.clearProperty("valtenia.mic")
    }

    private fun start(grant: Boolean = true): MainActivity {
        if (grant) {
            // Permissions are granted before setup, so the activity's permission check finds both
            // already granted.
            shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        // setup takes the activity through create, start and resume.
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        controllers.add(controller)
        activity = controller.get()
        // 100 ms of looper time lets the posted refresh task run a few times.
        idle(100)
        return activity
    }

    /**
     * idleFor moves the paused looper's clock forward and runs every task due in that span, so
     * idle(1000) is one second of recording.
     */
    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun touch(action: Int, loop: Int, dy: Float) {
        val t = SystemClock.uptimeMillis()
        // Coordinates come from each loop's centerPos, and dy moves the touch straight down from
        // the centre.
        val event = MotionEvent.obtain(t, t, action, loops[loop].centerPos[0], loops[loop].centerPos[1] + dy, 0)
        view.dispatchTouchEvent(event)
    }

    // a tap on a disc's centre, or with dy on its ring
    private fun tap(loop: Int, dy: Float = 0f) {
        touch(MotionEvent.ACTION_DOWN, loop, dy)
        touch(MotionEvent.ACTION_UP, loop, dy)
    }

    /**
     * The first tap starts recording and the second, ms later, stops it. The last 100 ms let the
     * refresh task take in the new loop.
     */
    private fun record(loop: Int, ms: Long) {
        tap(loop)
        idle(ms)
        tap(loop)
        idle(100)
    }

    private fun longPress(loop: Int): AlertDialog {
        touch(MotionEvent.ACTION_DOWN, loop, 0f)
        // Holding past the long-press timeout makes the long press fire before the finger lifts.
        idle(ViewConfiguration.getLongPressTimeout() + 100L)
        touch(MotionEvent.ACTION_UP, loop, 0f)
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    // the panel slides on the frames that a device draws
    private fun slidePanel(): SlidingUpPanelLayout {
        val panel = activity.findViewById<SlidingUpPanelLayout>(R.id.settingsCardView)
        // 60 frames of 16 ms come to about a second, with computeScroll stepping the slide on each
        // frame.
        repeat(60) {
            idle(16)
            panel.computeScroll()
        }
        return panel
    }

    private fun drawnPixels(bitmap: Bitmap?): Int {
        var count = 0
        // A pixel counts as drawn when its alpha, the top byte of the ARGB value, is not 0.
        for (y in 0 until bitmap!!.height) for (x in 0 until bitmap.width) if (bitmap.getPixel(x, y) ushr 24 != 0) count++
        return count
    }

    // the track's length in ms (the button's pulse lets the clock run on)
    private fun recordTrack(ms: Long): Long {
        // The length is measured from the clock rather than taken from ms, because the clock may
        // run past ms while idling.
        val started = SystemClock.uptimeMillis()
        activity.trackRecorderBtn.performClick()
        idle(ms)
        val length = SystemClock.uptimeMillis() - started
        // The length is registered before the stop click, so the shadow player knows the track's
        // duration once it loads the file.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(GlobalObjects.trackSrc), ShadowMediaPlayer.MediaInfo(length.toInt(), 0))
        activity.trackRecorderBtn.performClick()
        return length
    }

    @Test
    fun startWaitsForBothPermissions() {
        start(grant = false)
        val permissions = arrayOf(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // One denial out of two must leave the track file absent and the engine handle at 0.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        assertFalse(File(GlobalObjects.trackSrc).exists())
        assertEquals(0L, NativeBridge.mEngineHandle)

        // With both permissions granted, the same call creates the files and the engine.
        activity.onRequestPermissionsResult(1, permissions, intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED))
        assertTrue(File(GlobalObjects.trackSrc).exists())
        assertTrue(loops.all { File(it.fileSrc).exists() })
        // Exactly eight loop files are expected, one per default loop.
        assertEquals(8, File(GlobalObjects.trackSrc).parentFile!!.list()!!.count { it.startsWith("loop") })
        assertTrue(NativeBridge.mEngineHandle != 0L)
    }

    @Test
    @Config(qualifiers = "h200dp")
    fun aWindowWithNoRoomForTheDiscsStartsAndDrawsThemOnceItGrows() {
        // a fresh process: no disc view has been sized yet
        CustomDrawView::class.java.getDeclaredField("bitmap").apply { isAccessible = true }.set(null, null)
        start()
        // At 200dp the view gets no height, yet starting must not fail.
        assertEquals(0, view.height)
        // The taller window and recreate give the view room, so a recording afterwards draws the
        // disc.
        RuntimeEnvironment.setQualifiers("h891dp")
        activity.recreate()
        idle(100)
        record(0, 500)
        assertTrue(drawnPixels(loops[0].bitmap) > 0)
    }

    @Test
    fun recordingTheFirstLoopSetsTheTempoAndDrawsItsDisc() {
        start()
        tap(0)
        idle(1000)
        // a second loop cannot start while the first records
        tap(1)
        // The index is still 0, so the tap on loop 1 was ignored.
        assertEquals(0, GlobalObjects.whichLoopRecording)
        assertTrue(drawnPixels(loops[0].bitmap) > 3000)
        tap(0)
        idle(100)

        assertFalse(GlobalObjects.isRecording)
        // One second is 192000 bytes, and the file adds the 44-byte header.
        assertEquals(192000, loops[0].fileSizeInBytes)
        assertEquals(192044L, File(loops[0].fileSrc).length())
        assertEquals(0, GlobalObjects.mainLoop)
        // The first loop sets a 1000 ms bar, shown as 4 * 60000 / 1000 = 240.
        assertEquals(1000, GlobalObjects.smallestBarInMs)
        assertEquals("240", activity.bpmText.text.toString())
        assertEquals(View.VISIBLE, activity.trackRecorderBtnLayout.visibility)
        assertEquals(View.GONE, activity.mainLatencyLayout.visibility)

        // the disc turns as the loop plays round
        val disc = loops[0].bitmap!!.copy(Bitmap.Config.ARGB_8888, false)
        // Position and bitmap are compared 250 ms apart, which is about eight refresh ticks.
        val position = loops[0].currentPlayPosInBytes
        idle(250)
        assertTrue(loops[0].currentPlayPosInBytes != position)
        assertFalse(loops[0].bitmap!!.sameAs(disc))

        // the second loop keeps the tempo and shows the latency row
        record(1, 500)
        // Half a second is 96000 bytes, and the bar stays at 1000 ms because only an empty session
        // sets it.
        assertEquals(96000, loops[1].fileSizeInBytes)
        assertEquals(1000, GlobalObjects.smallestBarInMs)
        assertEquals(View.VISIBLE, activity.mainLatencyLayout.visibility)
    }

    @Test
    fun tappingALoopWithAudioMutesIt() {
        start()
        record(0, 500)
        // A tap on a loop that holds audio toggles its mute, in the loop and in the engine,
        // instead of recording again.
        tap(0)
        assertTrue(loops[0].muted)
        assertTrue(NativeBridge.loops[0].muted)
        tap(0)
        assertFalse(loops[0].muted)
        assertFalse(GlobalObjects.isRecording)
    }

    @Test
    fun theLowerRingOpensTheEffectsOfThatLoop() {
        start()
        record(0, 500)
        record(1, 500)
        // Pitch is set in both places and delay in the loop, so the panel shows these values when
        // it opens.
        NativeBridge.setPitch(NativeBridge.mEngineHandle, 0.5f, 1)
        loops[1].fxPitch = 0.5f
        loops[1].fxDelay = 0.125f

        // A touch radius minus 20 px below the centre lands on the ring, the part that opens
        // effects.
        tap(1, loops[1].bitmapSize[0] / 2 - 20)
        val panel = slidePanel()
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel.panelState)
        // Volume shows 100, pitch 0.5 shows as 50, and delay 0.125 shows as 2.
        assertEquals(100, activity.volumeSeekBar.progress)
        assertEquals(50, activity.pitchSeekBar.progress)
        assertEquals(2, activity.delaySeekBar.progress)

        // Moving a bar changes only the loop whose panel is open, in the loop and in the engine.
        activity.reverbSeekBar.progress = 40
        assertEquals(0.4f, loops[1].fxReverbRoomsize)
        assertEquals(0.4f, NativeBridge.loops[1].reverb)
        assertEquals(0.0f, loops[0].fxReverbRoomsize)

        // A tap on another loop closes the panel and clears the selection without recording.
        tap(3)
        slidePanel()
        assertEquals(SlidingUpPanelLayout.PanelState.COLLAPSED, panel.panelState)
        assertEquals(-1, CustomDrawView.identifiedPos)
        assertFalse(GlobalObjects.isRecording)
    }

    @Test
    fun identifyClickedLoopTellsCentreRingAndOutside() {
        start()
        val centre = loops[5].centerPos
        val radius = loops[5].bitmapSize[0] / 2
        // A point 50 px right of the centre gives part 0, and one radius minus 10 px below it
        // gives part 1. x = 2 hits no disc, so the loop is -1.
        assertEquals(Pair(5, 0), CustomDrawView.identifyClickedLoop(centre[0] + 50, centre[1]))
        assertEquals(Pair(5, 1), CustomDrawView.identifyClickedLoop(centre[0], centre[1] + radius - 10))
        // left of the discs, where two rows meet
        assertEquals(Pair(-1, 0), CustomDrawView.identifyClickedLoop(2f, centre[1] - radius))
    }

    @Test
    fun deletingTheMainLoopHandsItOnAndTheLastResetsTheTempo() {
        start()
        // Loop 0 becomes the main loop with a 1000 ms bar before loop 1 is recorded.
        record(0, 1000)
        record(1, 500)

        val dialog = longPress(0)
        // The title numbers loops from 1, so loop 0 shows as "Loop 1".
        assertEquals("Delete Loop 1?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        assertEquals(0, loops[0].fileSizeInBytes)
        assertEquals(0L, File(loops[0].fileSrc).length())
        // Deleting the main loop hands the role to loop 1 and keeps the bar.
        assertEquals(1, GlobalObjects.mainLoop)
        assertEquals(1000, GlobalObjects.smallestBarInMs)

        longPress(1).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle(100)
        // With no loop left, the main loop, the bar and the engine's bar size return to their
        // empty values.
        assertEquals(-1, GlobalObjects.mainLoop)
        assertEquals(0, GlobalObjects.smallestBarInMs)
        assertEquals(0L, NativeBridge.smallestInBytes)
    }

    private fun menuItem(index: Int) {
        activity.findViewById<View>(R.id.menuBtn).performClick()
        // The menu is a list dialog, so items are picked by index.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index)
        idle(100)
    }

    @Test
    fun menuItems() {
        start()
        // Item 1 shows the latency row, item 2 opens a dialog whose message contains "STK", and
        // item 3 closes the dialog.
        menuItem(1)
        assertEquals(View.VISIBLE, activity.mainLatencyLayout.visibility)

        menuItem(2)
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.contains("STK"))

        menuItem(3)
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)

        record(0, 1000)
        record(1, 500)
        menuItem(0)
        // Item 0 empties every loop and its file, resets the tempo and bpm text to "0", and hides
        // the track buttons.
        assertTrue(loops.all { it.fileSizeInBytes == 0 })
        assertEquals(0L, File(loops[1].fileSrc).length())
        assertEquals("0", activity.bpmText.text.toString())
        assertEquals(View.GONE, activity.trackRecorderBtnLayout.visibility)
        assertEquals(0, GlobalObjects.smallestBarInMs)
    }

    @Test
    fun latencyBarSetsTheEngineLatency() {
        start()
        // Each step is 4 ms, so progress 25 gives 100 ms, and the engine value is checked as 100
        // too.
        activity.latencySeekBar.progress = 25
        assertEquals(100, GlobalObjects.latencyMs)
        assertEquals(100L, NativeBridge.latencyInBytes)
    }

    @Test
    fun trackButtonRecordsTheUnmutedMixThenResets() {
        start()
        record(0, 1000)
        record(1, 750)
        // Loop 1 is muted so only loop 0 is in the mix.
        tap(1)
        // At 192 bytes per ms, 2500 ms gives 480000 bytes.
        val size = recordTrack(2500).toInt() * 192

        val track = File(GlobalObjects.trackSrc).readBytes()
        assertEquals(44 + size, track.size)
        val header = ByteBuffer.wrap(track, 0, 44).order(ByteOrder.LITTLE_ENDIAN)
        assertEquals("RIFF", String(track, 0, 4))
        // In the 44-byte header, offset 24 holds the sample rate and offset 40 the data size.
        assertEquals(48000, header.getInt(24))
        assertEquals(size, header.getInt(40))
        // only the unmuted one-second loop is heard: the track repeats every 192000 bytes
        assertArrayEquals(track.copyOfRange(44, 44 + size - 192000), track.copyOfRange(44 + 192000, 44 + size))
        assertTrue(track.copyOfRange(44, 44 + 192000).any { it != 0.toByte() })

        assertEquals(2, GlobalObjects.trackRecordingState)
        assertEquals(View.VISIBLE, activity.trackRecorderPlayBtn.visibility)
        assertEquals(View.VISIBLE, activity.trackRecorderShareBtn.visibility)
        // Once the track is recorded, every loop is muted.
        assertTrue(loops.all { it.muted })
        assertNotNull(GlobalObjects.trackMediaPlayer)

        // A third click from state 2 resets to 0, empties the track file and hides the play and
        // share buttons.
        activity.trackRecorderBtn.performClick()
        assertEquals(0, GlobalObjects.trackRecordingState)
        assertEquals(0L, File(GlobalObjects.trackSrc).length())
        assertEquals(View.GONE, activity.trackRecorderPlayBtn.visibility)
        assertEquals(View.GONE, activity.trackRecorderShareBtn.visibility)
    }

    @Test
    fun playButtonPlaysPausesAndComesBackAtTheEnd() {
        start()
        record(0, 500)
        val length = recordTrack(1000)
        val play = activity.trackRecorderPlayBtn
        // The play icon's bitmap is compared with the button's drawable to tell which icon shows.
        val playIcon = (activity.getDrawable(R.drawable.ic_playbtntry1) as BitmapDrawable).bitmap
        val showsPlay = { (play.drawable as BitmapDrawable).bitmap.sameAs(playIcon) }

        play.performClick()
        assertTrue(GlobalObjects.trackMediaPlayer!!.isPlaying)
        assertFalse(showsPlay())
        play.performClick()
        assertFalse(GlobalObjects.trackMediaPlayer!!.isPlaying)
        assertTrue(showsPlay())

        play.performClick()
        // Waiting past the track's end must reset the flag and the icon without a click.
        idle(length + 500)
        assertFalse(GlobalObjects.trackPlayerIsPlaying)
        assertTrue(showsPlay())
    }

    @Test
    fun shareSendsTheTrackAsAnMp3() {
        start()
        record(0, 1000)
        recordTrack(2000)
        activity.trackRecorderShareBtn.performClick()
        // The encoding runs on the IO dispatcher's threads, so the loop both idles the looper and
        // sleeps in real time, for at most 60 s.
        val job = activity.ffmpegJob!!
        val until = System.currentTimeMillis() + 60000
        while (!job.isCompleted && System.currentTimeMillis() < until) {
            idle(10)
            Thread.sleep(20)
        }

        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("audio/mpeg", send.type)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        val mp3 = File.createTempFile("shared", ".mp3")
        // Copying through the content resolver shows the shared URI can be read.
        activity.contentResolver.openInputStream(uri)!!.use { input -> mp3.outputStream().use { input.copyTo(it) } }
        val decoded = File(mp3.path + ".wav")
        // Decoding the MP3 back to WAV with jump3r must give a file as long as the original track.
        de.sciss.jump3r.Main().run(arrayOf("--decode", mp3.path, decoded.path))
        assertEquals(File(GlobalObjects.trackSrc).length(), decoded.length())
    }

    @Test
    fun loopsEffectsMuteAndTempoComeBackAfterARestart() {
        start()
        record(2, 1000)
        tap(2)
        // Progress 5 is 20 ms of latency, which is checked after the restart.
        activity.latencySeekBar.progress = 5
        // The ring tap opens the effects of loop 2, and the test waits for the panel before
        // setting pitch 150, which is 1.5.
        tap(2, loops[2].bitmapSize[0] / 2 - 20)
        idle(500)
        activity.pitchSeekBar.progress = 150
        // Destroying runs onPause, which saves the state the second start restores.
        controllers[0].pause().stop().destroy()

        start()
        idle(100)
        assertEquals(192000, loops[2].fileSizeInBytes)
        // Mute and pitch come back in the loop and are replayed into the new engine.
        assertTrue(loops[2].muted)
        assertTrue(NativeBridge.loops[2].muted)
        assertEquals(1.5f, loops[2].fxPitch)
        assertEquals(1.5f, NativeBridge.loops[2].pitch)
        assertEquals(2, GlobalObjects.mainLoop)
        assertEquals("240", activity.bpmText.text.toString())
        assertEquals(20L, NativeBridge.latencyInBytes)
        // The restored loop's savedBitmap is drawn again.
        assertTrue(drawnPixels(loops[2].savedBitmap) > 3000)
    }

    @Test
    fun consentIsAskedOnceThenTheChosenAdsShow() {
        start()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        // The negative button is "Non-personalized", so the banner request must carry npa "1".
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idle(100)
        val banner = activity.findViewById<AdView>(R.id.adView)
        assertEquals("1", banner.request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
        controllers[0].pause().stop().destroy()

        start()
        // The newest dialog is still the first one, so no second consent dialog opened, and the
        // banner again loads non-personalized.
        assertTrue(ShadowDialog.getLatestDialog() === dialog)
        assertEquals("1", activity.findViewById<AdView>(R.id.adView).request!!.getNetworkExtrasBundle(AdMobAdapter::class.java)!!.getString("npa"))
    }
}
