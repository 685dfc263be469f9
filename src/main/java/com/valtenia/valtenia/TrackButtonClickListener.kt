/*
 * Steps the track recorder button through three states kept in GlobalObjects.trackRecordingState:
 * 0 idle, 1 recording, 2 recorded. Each click moves one step. From 0 it starts native recording
 * and a pulsing animation. From 1 it stops recording, puts a WAV header on the captured file,
 * prepares a new MediaPlayer for it, shows the play and share buttons and mutes the loops. From 2
 * it empties the file and restores the idle look.
 */
package com.valtenia.valtenia

import android.media.MediaPlayer
import android.view.View

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.daimajia.androidanimations.library.Techniques
import com.daimajia.androidanimations.library.YoYo
import com.valtenia.customoboeinterface.NativeBridge

import java.io.File
import java.io.RandomAccessFile
import java.nio.channels.FileChannel

class TrackButtonClickListener(private val mainActivity: MainActivity) : View.OnClickListener {
    override fun onClick(view: View?) {

        // The animation is built on every click but plays only when recording starts. It repeats
        // until state 1 stops it.
        val animate: YoYo.AnimationComposer =
            YoYo.with(Techniques.Pulse)
                .repeat(YoYo.INFINITE)
                .duration(700)
        // The native toggle returns the new recording flag, so isTrackRecording follows the engine
        // rather than being set here.
        if (GlobalObjects.trackRecordingState == 0) {
            // start recording
            GlobalObjects.isTrackRecording =
                NativeBridge.setToggleTrackRecording(NativeBridge.mEngineHandle)

            // The animation handle is kept on the activity so that the next click can stop the
            // pulse.
            mainActivity.yoYoString = animate.playOn(mainActivity.trackRecorderBtn)

            val tint =
                ContextCompat.getColorStateList(mainActivity, R.color.colorRecordingActive)
            ViewCompat.setBackgroundTintList(
                mainActivity.trackRecorderBtn, tint
            )
            GlobalObjects.trackRecordingState = 1
        } else if (GlobalObjects.trackRecordingState == 1) {
            //stop recording =>1 initial track player setup
            GlobalObjects.isTrackRecording =
                NativeBridge.setToggleTrackRecording(NativeBridge.mEngineHandle)
            println("oski istrack check " + GlobalObjects.isTrackRecording)

            //stop the animation
            if (mainActivity.yoYoString != null) {
                mainActivity.yoYoString!!.stop()
            }

            // Any earlier player is stopped and released before it is replaced, so its native
            // resources do not carry over between recordings.
            if (GlobalObjects.trackMediaPlayer != null) {
                GlobalObjects.trackMediaPlayer!!.stop()
            }

            if (GlobalObjects.trackMediaPlayer != null) {
                GlobalObjects.trackMediaPlayer!!.release()
            }

            // The header written next describes 2-channel, 16-bit audio at the device sample rate.
            // It must be in place before setDataSource and prepare so that the player can read the
            // file as WAV.
            GlobalObjects.trackMediaPlayer = MediaPlayer()

            //add the wav header

            HelperFunctions.writeWavHeader(File(GlobalObjects.trackSrc), 2, GlobalObjects.deviceSampleRate.toInt(), 16)

            //set the media player
            try {

                // These buttons are shown before prepare, so they stay visible even if prepare
                // throws into the catch below.
                mainActivity.trackRecorderPlayBtn.visibility = View.VISIBLE
                mainActivity.trackRecorderShareBtn.visibility = View.VISIBLE

                if (GlobalObjects.trackMediaPlayer != null) {
                    // If setDataSource or prepare fails, the exception is only logged, and the
                    // steps after it in this block are skipped.
                    GlobalObjects.trackMediaPlayer!!.setDataSource(GlobalObjects.trackSrc)

                }
                if (GlobalObjects.trackMediaPlayer != null) {
                    GlobalObjects.trackMediaPlayer!!.prepare()

                }
                val tint =
                    ContextCompat.getColorStateList(mainActivity, R.color.colorFabs)

                ViewCompat.setBackgroundTintList(
                    mainActivity.trackRecorderPlayBtn, tint
                )

                ViewCompat.setBackgroundTintList(
                    mainActivity.trackRecorderShareBtn, tint
                )
                ViewCompat.setBackgroundTintList(
                    mainActivity.trackRecorderBtn, tint
                )

                // The record button now shows a trash icon, because the next click discards the
                // track.
                mainActivity.trackRecorderBtn.setImageResource(R.drawable.ic_trashbtntry1)

                // Only loops that are not yet muted are toggled, because toggling a muted one
                // would unmute it. setToggleMute returns the new mute flag, and that flag is
                // stored back on the loop.
                for (i in 0 until MainActivity.globalObjects.allLoopObjects.size) {
                    if (!MainActivity.globalObjects.allLoopObjects[i].muted) {
                        MainActivity.globalObjects.allLoopObjects[i].muted =
                            NativeBridge.setToggleMute(NativeBridge.mEngineHandle, i)
                    }
                }

                if (GlobalObjects.trackMediaPlayer != null) {
                    // When playback ends and was flagged as playing, the player rewinds to 0 and
                    // pauses, and the play icon is restored, so the next press replays from the
                    // start.
                    GlobalObjects.trackMediaPlayer!!.setOnCompletionListener {
                        println("oski completion")
                        mainActivity.trackRecorderPlayBtn.setImageResource(R.drawable.ic_playbtntry1)
                        if (GlobalObjects.trackPlayerIsPlaying) {
                            it.seekTo(0)
                            it.pause()
                            GlobalObjects.trackPlayerIsPlaying = false
                        }

                    }

                }


            } catch (e: Exception) {
                println("oski setDataSource exception #2 " + e)
            }

            // The state is set even if player setup failed, so the next click always takes the
            // discard path.
            GlobalObjects.trackRecordingState = 2

        } else if (GlobalObjects.trackRecordingState == 2) {
            //reset state to 0
            if (GlobalObjects.trackMediaPlayer == null) {
                // After the reset a player object always exists.
                GlobalObjects.trackMediaPlayer = MediaPlayer()
            } else {
                if (GlobalObjects.trackMediaPlayer != null) {
                    // A player that is not playing is kept as it is; only a playing one is
                    // stopped, released and replaced.
                    if (GlobalObjects.trackMediaPlayer!!.isPlaying) {
                        GlobalObjects.trackMediaPlayer!!.stop()
                        GlobalObjects.trackMediaPlayer!!.release()
                        GlobalObjects.trackMediaPlayer = MediaPlayer()
                    }
                }
            }

            //clear the file
            val trackFile = File(GlobalObjects.trackSrc)
            // Truncating to length 0 removes both the WAV header and the audio, leaving an empty
            // file for the next recording.
            val raf = RandomAccessFile(trackFile, "rw")
            val fc: FileChannel = raf.getChannel()
            fc.truncate(0)
            fc.size()
            raf.close()

            val tint =
                ContextCompat.getColorStateList(mainActivity, R.color.colorFabsDeactivated)
            ViewCompat.setBackgroundTintList(
                mainActivity.trackRecorderPlayBtn, tint
            )
            ViewCompat.setBackgroundTintList(
                mainActivity.trackRecorderShareBtn, tint
            )
            val recorderBtnTint =
                ContextCompat.getColorStateList(mainActivity, R.color.colorRecording)
            ViewCompat.setBackgroundTintList(
                mainActivity.trackRecorderBtn, recorderBtnTint
            )

            // The trash icon is cleared by setting a transparent image.
            mainActivity.trackRecorderBtn.setImageResource(android.R.color.transparent)

            mainActivity.trackRecorderPlayBtn.visibility = View.GONE
            mainActivity.trackRecorderShareBtn.visibility = View.GONE

            // The flag is cleared directly, without calling the native toggle.
            GlobalObjects.isTrackRecording = false
            GlobalObjects.trackRecordingState = 0


        }
    }

}
