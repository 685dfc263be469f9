/*
 * On click, runs MainActivity's ffmpeg step in a main-thread coroutine and then shares the full
 * track; the Job is kept on the activity.
 */
package com.valtenia.valtenia

import android.view.View

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class FfmpegClickListener(private val mainActivity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View?) {

        mainActivity.ffmpegJob = GlobalScope.launch(Dispatchers.Main) {
            mainActivity.doffmpeg()

            // share the converted track once ffmpeg has finished
            withContext(Dispatchers.Main) {
                mainActivity.shareFullTrack()
            }
        }

    }
}
