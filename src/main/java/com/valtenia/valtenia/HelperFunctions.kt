/*
 * Static helpers for a looping audio app that draw each loop as a circular amplitude disc and
 * prepare storage and WAV files. drawOnStart or drawSingleLoop asks NativeBridge for a loop's
 * amplitudes, resamples them to 360 radial lines around a 30-pixel inner circle, adds a short
 * marker and keeps an unrotated copy in savedBitmap. rotateDisc later redraws that copy, turned by
 * the share of the loop already played. drawWhileRecording draws live amplitudes in the same style
 * for the loop in GlobalObjects.whichLoopRecording. State is shared through MainActivity companion
 * fields such as loopInfoArray, drawRefArray and jniAmplitudes, and through
 * MainActivity.globalObjects.allLoopObjects, so these must be set up before any drawing call.
 */
package com.valtenia.valtenia

import android.graphics.Bitmap
import android.graphics.Paint
import android.os.Environment
import com.valtenia.customoboeinterface.NativeBridge
import com.valtenia.valtenia.CustomDrawView.Companion.clearRec
import com.valtenia.valtenia.MainActivity.Companion.curvePaint
import com.valtenia.valtenia.MainActivity.Companion.drawRefArray
import com.valtenia.valtenia.MainActivity.Companion.jniAmplitudes
import com.valtenia.valtenia.MainActivity.Companion.loopInfoArray
import com.valtenia.valtenia.MainActivity.Companion.markerPaint
import java.io.File
import java.io.IOException
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.cos
import kotlin.math.sin

/**
 * Holds no instance state; every helper lives in the companion object and is called as
 * HelperFunctions.name.
 */
class HelperFunctions {
    companion object {

        /**
         * Returns the straight-line distance between (x1, y1) and (x2, y2). The parameter order is
         * x1, x2, y1, y2, so the points (0, 0) and (3, 4) are passed as (0, 3, 0, 4) and give 5;
         * each call also prints its inputs to standard output.
         */
        fun measureDistance(x1: Float, x2: Float, y1: Float, y2: Float): Float { //distance between two points
            println("pim dist before $x1 $x2 $y1 $y2")
            return Math.sqrt(((x2 - x1) * (x2 - x1)).toDouble() + (y2 - y1).toDouble() * (y2 - y1).toDouble()).toFloat()
        }

        /**
         * Limits value to min..max: clamp(150, 0, 100) gives 100 and clamp(-5, 0, 100) gives 0. If
         * min is greater than max the result is always min, because the outer max wins.
         */
        fun clamp(value: Float, min: Float, max: Float): Float {
            return Math.max(min, Math.min(max, value))
        }

        fun createMainFolder() {
            val dir = File("${Environment.getExternalStorageDirectory().absolutePath}/valtenia2")
            println("pim dir ${Environment.getExternalStorageDirectory().absolutePath}")
            // The mkdirs result is not checked; it is false both on failure and when the folder
            // already exists.
            dir.mkdirs()


            // creates the track file if it is missing
            val trackFile = File(GlobalObjects.trackSrc)
            if (!trackFile.exists()) {
                try {
                    // An IOException here is ignored, so setupLoopFiles below still runs when the
                    // track file could not be created.
                    trackFile.createNewFile()

                } catch (e: IOException) {
                }
            }


            MainActivity.globalObjects.setupLoopFiles()
        }

        /**
         * Overwrites the first 44 bytes of wav with a PCM WAV header whose sizes come from the
         * file's length at call time, so it must run after all audio has been written from byte 44
         * on. For a 1,000,044-byte file the RIFF size is 1,000,036 and the data size 1,000,000;
         * both Long results are narrowed with toInt. Mode "rw" does not truncate, so the audio
         * after the header is kept.
         */
        @Throws(IOException::class)
        fun writeWavHeader(wav: File, channels: Short, sampleRate: Int, bitDepth: Short) {
            // Convert the multi-byte integers to raw bytes in little endian format as required by the spec
            val littleBytes = ByteBuffer
                .allocate(8)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putInt((wav.length() - 8).toInt())
                .putInt((wav.length() - 44).toInt())
                .array()

            // Packs 14 bytes in header order: channels (2), sample rate (4), byte rate (4), block
            // align (2), bits per sample (2). For 2 channels, 48000 Hz and 16 bits, byte rate is
            // 48000 * 2 * 2 = 192000 and block align is 4; bitDepth / 8 is integer division.
            val littleBytes2 = ByteBuffer
                .allocate(14)
                .order(ByteOrder.LITTLE_ENDIAN)
                .putShort(channels)
                .putInt(sampleRate)
                .putInt(sampleRate * channels * (bitDepth / 8))
                .putShort((channels * (bitDepth / 8)).toShort())
                .putShort(bitDepth)
                .array()

            // Not necessarily the best, but it's very easy to visualize this way
            val header = byteArrayOf( // RIFF header
                'R'.code.toByte(),
                'I'.code.toByte(),
                'F'.code.toByte(),
                'F'.code.toByte(),  // ChunkID
                littleBytes[0], littleBytes[1], littleBytes[2], littleBytes[3],  // ChunkSize
                // WAVE header
                'W'.code.toByte(),
                'A'.code.toByte(),
                'V'.code.toByte(),
                'E'.code.toByte(),  // File Type
                'f'.code.toByte(),
                'm'.code.toByte(),
                't'.code.toByte(),
                ' '.code.toByte(),  //'fmt '
                0x10, 0x00, 0x00, 0x00, 0x01, 0x00,  // Subchunk1Size = 16, AudioFormat = 1 (PCM)
                littleBytes2[0],
                littleBytes2[1],  // Number of channels: 1 = Mono, 2 = Stereo
                littleBytes2[2],
                littleBytes2[3],
                littleBytes2[4],
                littleBytes2[5],  // SampleRate
                littleBytes2[6],
                littleBytes2[7],
                littleBytes2[8],
                littleBytes2[9],  // ByteRate
                littleBytes2[10],
                littleBytes2[11],  // BlockAlign
                littleBytes2[12],
                littleBytes2[13],  // BitsPerSample
                'd'.code.toByte(),
                'a'.code.toByte(),
                't'.code.toByte(),
                'a'.code.toByte(),  // "data"
                littleBytes[4],
                littleBytes[5],
                littleBytes[6],
                littleBytes[7],  // chunksize
            )

            // out stays null if the RandomAccessFile constructor throws, which is why close is
            // called through the safe call.
            var out: RandomAccessFile? = null
            try {
                out = RandomAccessFile(wav, "rw")
                out.seek(0) // Write the header
                // The header array holds exactly 44 bytes: 12 for the RIFF part, 24 for the fmt
                // chunk and 8 for the start of the data chunk. Write errors propagate to the
                // caller; only an error while closing is ignored.
                out.write(header, 0, 44)

            } finally {
                try {
                    out?.close()
                } catch (e: IOException) {
                }
            }
        }

        /**
         * For every loop, copies its size, play position and delayed start from loopInfoArray into
         * the loop object. For loops holding data it then clears the canvas and redraws
         * savedBitmap rotated by the played share, so the disc turns once per rounded bar count.
         * Loops whose savedBitmap is still null are only cleared.
         */
        fun rotateDisc(gotPaint: Paint) { //we rotate all discs
            for (index in 0 until MainActivity.globalObjects.allLoopObjects.size) {
                // loopInfoArray holds three Long values per loop in the order size, play position,
                // delayed start, so loop 2 reads indexes 6, 7 and 8.
                val fileSizeInBytes = loopInfoArray[index * 3 + 0]
                val playPosInBytes: Long = loopInfoArray[index * 3 + 1]
                val delayedStart: Long = loopInfoArray[index * 3 + 2]
                MainActivity.globalObjects.allLoopObjects[index].fileSizeInBytes = fileSizeInBytes.toInt()
                MainActivity.globalObjects.allLoopObjects[index].currentPlayPosInBytes = playPosInBytes.toInt()
                MainActivity.globalObjects.allLoopObjects[index].loopDelayedStart = delayedStart.toInt()

                if (MainActivity.globalObjects.allLoopObjects[index].fileSizeInBytes > 0) {
                    val currentPlayPosInBytes = MainActivity.globalObjects.allLoopObjects[index].currentPlayPosInBytes
                    // Bytes in the shortest bar: smallestBarInMs times samples per millisecond
                    // times two factors of two. With 2000 ms at 48000 Hz that is 2000 * 48 * 4 =
                    // 384000 bytes.
                    val bytesPerBar = (GlobalObjects.smallestBarInMs * ((GlobalObjects.deviceSampleRate.toDouble() / 1000)) * 2 * 2.toDouble())
                    val barsInLoop = MainActivity.globalObjects.allLoopObjects[index].fileSizeInBytes.toDouble() / bytesPerBar
                    // A loop up to 10% longer than a whole number of bars is rounded down,
                    // anything longer is rounded up. 2.05 bars counts as 2, 2.3 bars counts as 3.
                    // If barsInLoop is below 1, floor is 0 and the ratio is infinite, so it rounds up
                    // to 1.
                    val denominator: Double = if ((barsInLoop / Math.floor(barsInLoop)) < 1.1) { //this is to fix irregular loop sizes so they become barCounted
                        Math.floor(barsInLoop)
                    } else {
                        Math.ceil(barsInLoop)
                    }

                    // Share of the rounded loop length already played. With 384000 bytes per bar,
                    // a denominator of 2 and a play position of 192000 the result is 0.25, which
                    // turns the disc 90 degrees.
                    val playedFraction = (currentPlayPosInBytes.toDouble()) / (bytesPerBar * denominator.toInt())

                    //now we rotate the disc
                    MainActivity.globalObjects.allLoopObjects[index].canvas?.save()
                    //clear whole bitmap
                    clearRec(0f, 0f, index)

                    // Rotates about the point at half the bitmap width on both axes.
                    MainActivity.globalObjects.allLoopObjects[index].canvas?.rotate((playedFraction * 360.0).toFloat(), MainActivity.globalObjects.allLoopObjects[index].bitmapSize[0].toFloat() / 2, MainActivity.globalObjects.allLoopObjects[index].bitmapSize[0].toFloat() / 2)
                    //re-draw bitmap, saved if record done, takes last bitmap
                    val savedBitmap = MainActivity.globalObjects.allLoopObjects[index].savedBitmap
                    if (savedBitmap != null) {
                        MainActivity.globalObjects.allLoopObjects[index].canvas?.drawBitmap(savedBitmap,
                                0f,
                                0f,
                                gotPaint)
                    }
                    MainActivity.globalObjects.allLoopObjects[index].canvas?.restore()

                }

            }
        }

        /**
         * Draws the live waveform of the loop being recorded. It fetches that loop's amplitudes
         * from the native engine into the shared jniAmplitudes, clears the canvas around the
         * bitmap center, draws one radial line per amplitude and then the marker. jniAmplitudes is
         * overwritten in place with line lengths in pixels, so after this call it no longer holds
         * raw amplitudes.
         */
        fun drawWhileRecording(gotCurvePaint: Paint, gotMarkerPaint: Paint) {
            val radius = 30

            //draw record line
            jniAmplitudes = NativeBridge.getAmplitudes(NativeBridge.mEngineHandle, GlobalObjects.whichLoopRecording)

            val centerX = MainActivity.globalObjects.allLoopObjects[GlobalObjects.whichLoopRecording].bitmapSize[0] / 2f
            val centerY = MainActivity.globalObjects.allLoopObjects[GlobalObjects.whichLoopRecording].bitmapSize[1] / 2f

            //clear whole bitmap
            clearRec(centerX, centerY, GlobalObjects.whichLoopRecording)


            //draw new bitmap
            gotCurvePaint.setStrokeWidth(2.0f)
            // Line i points at angle 2π·i/n, starting along positive x and turning clockwise
            // because canvas y grows downward, so the array makes one full turn. Amplitude 0.2
            // gives 30 + 0.2 * 150 = 60 pixels, and a bitmap 400 high caps lengths at 100. A
            // negative result is clamped to 0, giving a line from the inner circle to the center.
            for (i in 0 until jniAmplitudes.size) {
                jniAmplitudes[i] = radius + jniAmplitudes[i] * 150 //scale amplitude outward from the inner radius
                jniAmplitudes[i] = HelperFunctions.clamp(jniAmplitudes[i], 0f, MainActivity.globalObjects.allLoopObjects[GlobalObjects.whichLoopRecording].bitmapSize[1] / 4f) //keep within a quarter of the bitmap height
                MainActivity.globalObjects.allLoopObjects[GlobalObjects.whichLoopRecording].canvas?.drawLine(centerX + radius * cos(2 * Math.PI * i / jniAmplitudes.size).toFloat(), centerY + radius * sin(2 * Math.PI * i / jniAmplitudes.size).toFloat(), centerX + jniAmplitudes[i] * cos(2 * Math.PI * i / jniAmplitudes.size).toFloat(), centerY + jniAmplitudes[i] * sin(2 * Math.PI * i / jniAmplitudes.size).toFloat(), gotCurvePaint)
            }

            // The marker is a short diagonal stroke from about (centerX + 55.4, centerY + 55.4) to
            // (centerX + 65.4, centerY + 65.4), since 50 times the sine or cosine of 45 degrees is
            // about 35.4. It uses a fixed 50 where the finished-loop drawings use one eighth of
            // the bitmap height.
            MainActivity.globalObjects.allLoopObjects[GlobalObjects.whichLoopRecording].canvas?.drawLine(centerX + 20f + 50f * cos(Math.toRadians(45.0)).toFloat(), centerY + 20f + 50f * sin(Math.toRadians(45.0)).toFloat(), centerX + 30f + 50f * sin(Math.toRadians(45.0)).toFloat(), centerY + 30f + 50f * sin(Math.toRadians(45.0)).toFloat(), gotMarkerPaint)

        }

        /**
         * For every loop, draws the whole waveform once onto its canvas with the shared curvePaint
         * and markerPaint, then saves an unrotated copy for rotateDisc. The canvas is not cleared
         * first. The length passed to the engine is the loop object's fileSizeInBytes, which
         * rotateDisc refreshes from loopInfoArray.
         */
        fun drawOnStart() {
            for (index in 0 until MainActivity.globalObjects.allLoopObjects.size) {
                // Files of 100 bytes or less are skipped and keep whatever their canvas already
                // shows.
                if (File(MainActivity.globalObjects.allLoopObjects[index].fileSrc).length() > 100) {
                    NativeBridge.getLoopAmplitudes(NativeBridge.mEngineHandle, index, MainActivity.globalObjects.allLoopObjects[index].fileSizeInBytes, drawRefArray)
                    val centerX = MainActivity.globalObjects.allLoopObjects[index].bitmapSize[0] / 2f
                    val centerY = MainActivity.globalObjects.allLoopObjects[index].bitmapSize[1] / 2f

                    val newArr = FloatArray(360)

                    // Linear resampling of drawRefArray to 360 points. Each output reads the two
                    // elements around position newi * size / 360 and blends them by the fractional
                    // part. With 1000 inputs, output 1 sits at 2.777, so it takes about 22% of
                    // element 2 and 78% of element 3.
                    for (newi in 0 until newArr.size) {
                        val indToGet = newi.toDouble() * ((drawRefArray.size).toFloat() / newArr.size)
                        val indRemainder = (indToGet - (indToGet.toInt().toDouble())).toFloat()
                        val below = indToGet.toInt()
                        newArr[newi] = ((1.0 - indRemainder) * (drawRefArray[below]) + indRemainder * (drawRefArray[below + 1])).toFloat()
                    }

                    // Scales each value v to 30 + v / 3 * height / 2 pixels. With a bitmap 400
                    // high, v = 0.6 gives 30 + 0.2 * 200 = 70, and the cap at height / 4 is 100.
                    for (i in 0 until newArr.size) {
                        // The 360 values go once round the circle, one turn for the whole loop.
                        newArr[i] = (30 + (newArr[i] / (3f) * (MainActivity.globalObjects.allLoopObjects[index].bitmapSize[1]) / 2)) //scale amplitude outward from the inner radius
                        newArr[i] = HelperFunctions.clamp(newArr[i], 0f, MainActivity.globalObjects.allLoopObjects[index].bitmapSize[1] / 4f) //keep within a quarter of the bitmap height

                        MainActivity.globalObjects.allLoopObjects[index].canvas?.drawLine(centerX + 30 * cos(2 * Math.PI * i / newArr.size).toFloat(), centerY + 30 * sin(2 * Math.PI * i / newArr.size).toFloat(), centerX + newArr[i] * cos(2 * Math.PI * i / newArr.size).toFloat(), centerY + newArr[i] * sin(2 * Math.PI * i / newArr.size).toFloat(), curvePaint)
                    }

                    // The marker length scales with the bitmap: a height of 400 gives 50, the same
                    // as the fixed length in drawWhileRecording.
                    val markerLength = MainActivity.globalObjects.allLoopObjects[index].bitmapSize[1] / 8f

                    MainActivity.globalObjects.allLoopObjects[index].canvas?.drawLine(centerX + 20f + markerLength * cos(Math.toRadians(45.0)).toFloat(), centerY + 20f + markerLength * sin(Math.toRadians(45.0)).toFloat(), centerX + 30f + markerLength * sin(Math.toRadians(45.0)).toFloat(), centerY + 30f + markerLength * sin(Math.toRadians(45.0)).toFloat(), markerPaint)

                    // The copy is made immutable, so it can be drawn from but not drawn into.
                    MainActivity.globalObjects.allLoopObjects[index].savedBitmap = MainActivity.globalObjects.allLoopObjects[index].bitmap?.copy(Bitmap.Config.ARGB_8888, false) //unrotated copy that rotateDisc redraws

                }
            }
        }

        /**
         * Does for one loop what a single pass of drawOnStart's loop does, with the same 100-byte
         * threshold, resampling, scaling and marker. A change to either drawing should be made in
         * both so the discs stay alike.
         */
        fun drawSingleLoop(loop: Int) {
            if (File(MainActivity.globalObjects.allLoopObjects[loop].fileSrc).length() > 100) {
                NativeBridge.getLoopAmplitudes(NativeBridge.mEngineHandle, loop, MainActivity.globalObjects.allLoopObjects[loop].fileSizeInBytes, drawRefArray)
                val centerX = MainActivity.globalObjects.allLoopObjects[loop].bitmapSize[0] / 2f
                val centerY = MainActivity.globalObjects.allLoopObjects[loop].bitmapSize[1] / 2f

                val newArr = FloatArray(360)

                for (newi in 0 until newArr.size) {
                    val indToGet = newi.toDouble() * ((drawRefArray.size).toFloat() / newArr.size)
                    val indRemainder = (indToGet - (indToGet.toInt().toDouble())).toFloat()
                    val below = indToGet.toInt()
                    newArr[newi] = ((1.0 - indRemainder) * (drawRefArray[below]) + indRemainder * (drawRefArray[below + 1])).toFloat()
                }

                for (i in 0 until newArr.size) {
                    newArr[i] = (30 + (newArr[i] / (3f) * (MainActivity.globalObjects.allLoopObjects[loop].bitmapSize[1]) / 2)) //scale amplitude outward from the inner radius
                    newArr[i] = HelperFunctions.clamp(newArr[i], 0f, MainActivity.globalObjects.allLoopObjects[loop].bitmapSize[1] / 4f) //keep within a quarter of the bitmap height

                    MainActivity.globalObjects.allLoopObjects[loop].canvas?.drawLine(centerX + 30 * cos(2 * Math.PI * i / newArr.size).toFloat(), centerY + 30 * sin(2 * Math.PI * i / newArr.size).toFloat(), centerX + newArr[i] * cos(2 * Math.PI * i / newArr.size).toFloat(), centerY + newArr[i] * sin(2 * Math.PI * i / newArr.size).toFloat(), curvePaint)
                }

                val markerLength = MainActivity.globalObjects.allLoopObjects[loop].bitmapSize[1] / 8f

                MainActivity.globalObjects.allLoopObjects[loop].canvas?.drawLine(centerX + 20f + markerLength * cos(Math.toRadians(45.0)).toFloat(), centerY + 20f + markerLength * sin(Math.toRadians(45.0)).toFloat(), centerX + 30f + markerLength * sin(Math.toRadians(45.0)).toFloat(), centerY + 30f + markerLength * sin(Math.toRadians(45.0)).toFloat(), markerPaint)

                MainActivity.globalObjects.allLoopObjects[loop].savedBitmap = MainActivity.globalObjects.allLoopObjects[loop].bitmap?.copy(Bitmap.Config.ARGB_8888, false) //unrotated copy that rotateDisc redraws

            }
        }


    }

}
