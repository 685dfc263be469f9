/*
 * Starts MainActivity under Robolectric with recording and storage permissions granted, lets its
 * main looper run three seconds of queued work, then draws the whole window into
 * target/valtenia.png. It finishes by printing which loops hold audio, the microphone source, the
 * BPM text and whether two rows show.
 */
package com.valtenia.valtenia

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration

// The start: Robolectric hosts the app. Not part of the test suite; run it with
// mvn -q test -Dtest=StartApp [-Dvaltenia.mic=some.wav]
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {

    @Test
    fun start() {
        // Granting comes before the activity is built, so the permissions are already held when
        // its setup runs.
        shadowOf(RuntimeEnvironment.getApplication())
            .grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Robolectric's main looper runs posted and delayed tasks only when told to, so this
        // advances it three seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))

        val root = activity.window.decorView
        // createBitmap throws if layout left the width or height at zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val out = File("target/valtenia.png")
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }

        // A loop counts as holding audio only when its file size is above zero, and it is printed
        // numbered from one, so index 0 shows as 1.
        val filled = MainActivity.globalObjects.allLoopObjects.withIndex().filter { it.value.fileSizeInBytes > 0 }
        println("screen written to ${out.absolutePath} (${root.width} x ${root.height})")
        println("loops holding audio: ${filled.map { it.index + 1 }}")
        println("microphone: ${System.getProperty("valtenia.mic") ?: "silence"}")
        println("BPM: ${activity.bpmText.text}")
        println("track row visible: ${activity.trackRecorderBtnLayout.visibility == View.VISIBLE}")
        println("latency row visible: ${activity.mainLatencyLayout.visibility == View.VISIBLE}")
    }
}
