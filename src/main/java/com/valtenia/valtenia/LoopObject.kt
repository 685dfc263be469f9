/*
 * Holds one loop's playback position, effect settings and drawing surface; clear() restores field
 * defaults except mute, silences the loop and erases its circle from the canvas.
 */
package com.valtenia.valtenia

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode

class LoopObject {

    constructor() {
        // Both arrays hold two values: bitmapSize is read as width at [0] and height at [1].
        centerPos = FloatArray(2)
        bitmapSize = FloatArray(2)
        canvas = Canvas()
    }

    var bitmap: Bitmap? = null

    var savedBitmap: Bitmap? = null

    var id = -1

    var fileSrc = ""

    var centerPos: FloatArray

    var bars = 1

    var currentBar = 1

    var bitmapSize: FloatArray

    var canvas: Canvas? = null

    var muted = false

    var fileSizeInBytes = 0

    var currentPlayPosInBytes = 0

    var loopDelayedStart = 0

    var fxReverbRoomsize = 0.0f

    var fxFilter = 1.0f

    var fxPitch = 1.0f

    var fxVolume = 1.0f

    var fxDelay = 0.0f

    fun clear() {
        // Unlike the field default, clearing leaves the loop muted.
        muted = true
        fileSizeInBytes = 0
        currentPlayPosInBytes = 0
        loopDelayedStart = 0
        fxReverbRoomsize = 0.0f
        fxFilter = 1.0f
        fxPitch = 1.0f
        fxVolume = 1.0f
        fxDelay = 0.0f
        // This paint is shared through CustomDrawView, so its alpha and CLEAR mode stay set after
        // this call.
        CustomDrawView.clearPaintTransparent.setAlpha(255)
        CustomDrawView.clearPaintTransparent.xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        // Erase the circle drawn for this loop in the middle of its bitmap
        canvas?.drawCircle(
            bitmapSize[0] / 2,
            bitmapSize[1] / 2,
            bitmapSize[1] / 4,
            CustomDrawView.clearPaintTransparent
        )
    }
}
