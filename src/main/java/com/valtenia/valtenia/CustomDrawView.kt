/*
 * Draws the looper's loop slots and turns taps on them into engine commands. Each slot in
 * MainActivity.globalObjects.allLoopObjects gets a ring, its own bitmap and, once recorded, an fx
 * icon and a bar count. onSizeChanged must run first: it sizes the per-loop bitmaps, loads the fx
 * icons and fills the lateinit view references in the companion. An ACTION_DOWN goes through
 * identifyClickedLoop to choose a loop and an area, then toggles mute or recording through
 * NativeBridge, or opens the settings panel with that loop's fx values. Every event is also passed
 * to a GestureDetector, whose long press offers deleteLoop. The companion's identifiedPos and the
 * view's cfgClicked link touch handling, drawing and the panel listeners.
 */
package com.valtenia.valtenia

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.util.Log
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.valtenia.customoboeinterface.NativeBridge
import com.valtenia.valtenia.GlobalObjects.Companion.deviceSampleRate
import com.valtenia.valtenia.GlobalObjects.Companion.isRecording
import com.valtenia.valtenia.GlobalObjects.Companion.isTrackRecording
import com.valtenia.valtenia.GlobalObjects.Companion.mainLoop
import com.valtenia.valtenia.GlobalObjects.Companion.whichLoopRecording
import com.valtenia.valtenia.MainActivity.Companion.gotFromPrefs
import com.sothree.slidinguppanel.SlidingUpPanelLayout

import java.io.File
import java.io.RandomAccessFile

/**
 * Touch and drawing surface for the loop slots. Its instance state only selects how the slots are
 * drawn, while loop data and view references live in the companion and in GlobalObjects.
 */
class CustomDrawView : View {

    private var curvePaint = Paint()
    private var fxMarkedPaint = Paint()
    private var barsPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Shared by every instance. The lateinit members are assigned in onSizeChanged, and reading
     * one before that call throws UninitializedPropertyAccessException.
     */
    companion object {
        val clearPaint = Paint()
        val clearPaintTransparent = Paint()
        val mutedPaint = Paint()
        // Index of the loop picked by the latest ACTION_DOWN, or -1 for none. onDraw and the
        // long-press dialog read it, and a collapsing settings panel resets it to -1.
        var identifiedPos: Int = -1
        lateinit var bitmap  : Bitmap
        lateinit var cfgBitmap : Bitmap
        lateinit var cfgBitmapMarked : Bitmap
        lateinit var drCanvas : Canvas
        // Width and height from the last onSizeChanged with a positive height. Both stay 0 until
        // then, and reinitializeBitmap derives its bitmap size from the width.
        var mLayoutSize: IntArray = intArrayOf(0, 0)

        lateinit var mSettingsLayout : LinearLayout
        lateinit var mLatencyLayout : LinearLayout

        lateinit var trackRecBtn : FloatingActionButton
        lateinit var trackRecBtnLayout : LinearLayout

        lateinit var mSettingsCardView : SlidingUpPanelLayout

        // Out-of-range indices, including -1, are ignored. The engine resets the slot first, then
        // the Kotlin loop object is cleared, then the global timing is reset if no slot still
        // holds audio, and last the loop's file is emptied.
        fun deleteLoop(loopPos: Int) {
            if (loopPos < MainActivity.globalObjects.allLoopObjects.size && loopPos >= 0) {

                // The engine returns the new main loop, or -1 to leave GlobalObjects.mainLoop
                // unchanged.
                val newMainLoop: Int = NativeBridge.resetLoop(NativeBridge.mEngineHandle, loopPos)
                if (newMainLoop != -1){
                    GlobalObjects.mainLoop = newMainLoop
                }

                MainActivity.globalObjects.allLoopObjects[loopPos].clear()

                var filesInDir = false
                // Scans slots 0 through 7 after clear() has run on the deleted slot, so the
                // deleted loop counts only by whatever size clear() left it with.
                for (loopC in 0..7){
                    if (MainActivity.globalObjects.allLoopObjects[loopC].fileSizeInBytes > 0){
                        filesInDir = true
                    }
                }

                // With no audio left, the main loop and the smallest bar length are reset both in
                // Kotlin and in the native engine, so the next recording starts from a clean
                // state.
                if (!filesInDir){
                    GlobalObjects.mainLoop = -1
                    GlobalObjects.smallestBarInMs = 0
                    NativeBridge.setSmallestInBytes(NativeBridge.mEngineHandle, 0)
                    NativeBridge.setMainLoop(NativeBridge.mEngineHandle, -1)
                    println("dbg this worked")
                }

                // Truncating to zero bytes empties the loop's file while leaving it in place.
                val file = RandomAccessFile(File(MainActivity.globalObjects.allLoopObjects[loopPos].fileSrc), "rw")
                val fileC = file.channel
                fileC.truncate(0)
                fileC.size()
                file.close()
            }
        }

        // Returns (loop index or -1, 1 if the fx area was hit, else 0). The first loop that
        // matches wins, because later loops are tested only while identifiedPos is still -1. A
        // point closer than 100 px to a centre is a main tap. Otherwise, a point within the radius
        // whose y is above centre + 1.5 × radius is an fx tap. Example: bitmapSize 400 gives
        // radius 200, so a tap 150 px from the centre, not below centre + 300, returns (i, 1).
        fun identifyClickedLoop(posX: Float, posY:Float): Pair<Int, Int> {
            identifiedPos = -1 //reset identification of the clicked loop

            var clickedCfg: Int = 0

            val allLoopObj = MainActivity.globalObjects.allLoopObjects
            val size = allLoopObj.size
            for (i in 0 until size) { //loop through bitmaps, checking only as long as none is identified ("== -1")
                val radius = allLoopObj[i].bitmapSize[0] / 2
                val distance = HelperFunctions.measureDistance(posX, allLoopObj[i].centerPos[0], posY, allLoopObj[i].centerPos[1])
                if (identifiedPos == -1) {
                    if (distance < 100) {
                        identifiedPos = i
                        println("dbg distance1 tapped " + distance + " " + posX + " " + i)
                    } else if (distance < radius && posY < allLoopObj[i].centerPos[1] + radius + radius / 2) {
                        identifiedPos = i
                        clickedCfg = 1
                        println("dbg distance2 tapped " + distance + " " + posX + " " + i + " " + radius + " " + posY + " " )
                    } else {
                        identifiedPos = -1
                        println("dbg distance3 tapped " + distance + " " + posX + " " + i)
                    }
                }
            }

            return Pair(identifiedPos, clickedCfg)
        }

        // A BitmapDrawable returns its own bitmap and gotWidth is ignored; its target density
        // comes from a newly built DisplayMetrics, not the device's. Any other drawable is
        // rendered into a gotWidth/3 × gotWidth/9 bitmap. For example, 900 gives 300 × 100 px, and
        // any gotWidth below 9 gives a zero height, which makes createBitmap throw.
        fun drawableToBitmap(drawable: Drawable, gotWidth: Int): Bitmap {
            if (drawable is BitmapDrawable) {
                drawable.setTargetDensity(DisplayMetrics().densityDpi)
                return drawable.bitmap
            }

            val bitmap = Bitmap.createBitmap(gotWidth/3, gotWidth/9, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(bitmap)
            drawable.setBounds(0, 0, canvas.width, canvas.height)
            drawable.draw(canvas)

            return bitmap
        }

        // Scales both axes by metrics.scaledDensity with filtering into a new bitmap. For example,
        // 100 × 50 at a scaledDensity of 2 becomes 200 × 100.
        fun resizeBitmap(gotBitmap: Bitmap, metrics: DisplayMetrics) : Bitmap {
            val width = gotBitmap.width
            val height = gotBitmap.height

            val scaleDensityX = metrics.scaledDensity
            val scaleDensityY = metrics.scaledDensity

            println("dbg scales " + scaleDensityX + " " + scaleDensityY)

            // CREATE A MATRIX FOR THE MANIPULATION
            val matrix = Matrix()
            // RESIZE THE BIT MAP
            matrix.postScale(scaleDensityX, scaleDensityY)

            // "RECREATE" THE NEW BITMAP
            val resizedBitmap = Bitmap.createBitmap(
                gotBitmap, 0, 0, width, height, matrix, true
            )

            return resizedBitmap
        }

        // Paints clearPaint as a circle at the centre of the loop's own bitmap, with a radius of a
        // quarter of its height. Nothing is drawn when the loop has no canvas yet.
        fun clearRec(fromCenterX: Float, fromCenterY: Float, whichLoop: Int) {
            val allLoopObj = MainActivity.globalObjects.allLoopObjects

            allLoopObj[whichLoop].canvas?.drawCircle(
                allLoopObj[whichLoop].bitmapSize[0] / 2f,
                allLoopObj[whichLoop].bitmapSize[1] / 2f,
                allLoopObj[whichLoop].bitmapSize[1] / 4f, clearPaint
            )
        }

        // Works only for a loop whose bitmap is null, building a square of half the layout width.
        // It needs a prior onSizeChanged, because a zero width makes createBitmap throw. The
        // immutable copy taken before drawSingleLoop is what savedBitmap holds.
        fun reinitializeBitmap(i: Int) {
            val allLoopObj = MainActivity.globalObjects.allLoopObjects

            if (allLoopObj[i].bitmap == null) {
                allLoopObj[i].bitmap = Bitmap.createBitmap(
                    (mLayoutSize[0] / 2f).toInt(), (mLayoutSize[0] / 2f).toInt(),
                    Bitmap.Config.ARGB_8888
                )
                allLoopObj[i].canvas = Canvas()
                allLoopObj[i].canvas?.setBitmap(allLoopObj[i].bitmap)

                allLoopObj[i].savedBitmap = allLoopObj[i].bitmap?.copy(Bitmap.Config.ARGB_8888, false)

                HelperFunctions.drawSingleLoop(i)
            }
        }
    }

    /**
     * True when the last ACTION_DOWN hit a loop's fx area. onDraw uses it to show the marked icon,
     * and the panel listeners set it back to false on collapse.
     */
    var cfgClicked = false

    var analyzeWaveLen : Int = 3072
    /**
     * Computed while the view is built, when width is still 0, so it starts at 0 until onMeasure
     * replaces it.
     */
    var samplesPerPixel: Float = width.toFloat() / analyzeWaveLen
    var bestWidth = 400
    /**
     * Cast to Activity in onSizeChanged and to MainActivity in onSizeChanged and onTouchEvent, so
     * the view must be hosted by MainActivity.
     */
    var mContext: Context

    /**
     * Only the (Context, AttributeSet) constructor sets this, and onTouchEvent reads it on every
     * event.
     */
    private lateinit var mDetector: GestureDetector

    constructor(context: Context, attrs: AttributeSet) : super(
        context,
        attrs
    ) {
        mContext = context
        mDetector = GestureDetector(mContext, MyGestureListener(mContext))
    }

    constructor(context: Context) : super(context) {
        mContext = context
    }

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        mContext = context
    }

    /**
     * Only EXACTLY specs are taken, and any other mode leaves the value at 1. samplesPerPixel is
     * derived from the height: an exact height of 1536 gives 1536 / 3072 = 0.5. The default super
     * measurement still sets the size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val widthMode = MeasureSpec.getMode(widthMeasureSpec)
        val widthSize = MeasureSpec.getSize(widthMeasureSpec)

        val heightMode = MeasureSpec.getMode(heightMeasureSpec)
        val heightSize = MeasureSpec.getSize(heightMeasureSpec)

        var currentWaveLen : Float = 1f
        var currentWaveHeight : Float = 1f


        if (widthMode == MeasureSpec.EXACTLY) {
            currentWaveLen = widthSize.toFloat()
        }

        if (heightMode == MeasureSpec.EXACTLY) {
            currentWaveHeight = heightSize.toFloat()
        }

        samplesPerPixel = currentWaveHeight/analyzeWaveLen

        println("dbg measure " + widthMeasureSpec + " " + samplesPerPixel + " " + currentWaveLen + " " + currentWaveHeight)

        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    /**
     * Only ACTION_DOWN is handled here, and only while the settings panel is collapsed. The event
     * is then forwarded to mDetector, so long presses still reach MyGestureListener.
     */
    override fun onTouchEvent(event: MotionEvent?): Boolean {

        //down = 0
        //up = 1

        println("dbg debug " + event?.action)

        if (event?.action == MotionEvent.ACTION_DOWN){

            if (mSettingsCardView.panelState == SlidingUpPanelLayout.PanelState.COLLAPSED){

                //id loop, wether fx have been clicked and if yes in what loop
                cfgClicked = false
                val tappedCircle = identifyClickedLoop(event.x, event.y)
                identifiedPos = tappedCircle.first
                if (tappedCircle.second == 1){
                    cfgClicked = true
                }
                println("dbg cfg pre " + tappedCircle.toString())

                // Main-area tap. A recorded loop toggles mute. An empty loop, or any tap while
                // recording, toggles recording, but only on the loop already recording or when
                // nothing is recording.
                if (tappedCircle.second == 0){
                    if (identifiedPos > -1) {
                        // The engine returns the new mute state, which is stored so onDraw picks
                        // mutedPaint or curvePaint.
                        if (MainActivity.globalObjects.allLoopObjects[identifiedPos].fileSizeInBytes > 0 && !GlobalObjects.isRecording) {
                            MainActivity.globalObjects.allLoopObjects[identifiedPos].muted =
                                NativeBridge.setToggleMute(NativeBridge.mEngineHandle, identifiedPos)
                        } else {
                            // A tap on a different loop while another is recording changes nothing
                            // and only reaches the gesture detector.
                            if (!isRecording || whichLoopRecording == identifiedPos) {
                                isRecording =
                                    NativeBridge.setToggleRecording(
                                        NativeBridge.mEngineHandle,
                                        identifiedPos
                                    )
                            } else {
                                return mDetector.onTouchEvent(event)
                            }

                            // A newly started recording claims whichLoopRecording and is always
                            // unmuted so it is drawn and heard.
                            if (isRecording) {
                                whichLoopRecording = identifiedPos
                                MainActivity.globalObjects.allLoopObjects[whichLoopRecording].muted =
                                    false
                            } else {

                                // Recording stopped on this loop: its finished bitmap is kept as
                                // savedBitmap, and the first finished loop becomes mainLoop.
                                if (whichLoopRecording == identifiedPos) {


                                        MainActivity.globalObjects.allLoopObjects[identifiedPos].savedBitmap =
                                            MainActivity.globalObjects.allLoopObjects[identifiedPos].bitmap?.copy(
                                                Bitmap.Config.ARGB_8888, false
                                            )


                                    if (mainLoop == -1) {
                                        mainLoop = whichLoopRecording

                                    }

                                    whichLoopRecording = -1

                                    // Starts at 1 and adds one per slot that holds audio. For
                                    // example, one slot with data makes 2, which shows the latency
                                    // controls, and no slot with data makes 1, which shows the
                                    // track-record button.
                                    var loopsRecorded: Int = 1
                                    for (loops in MainActivity.globalObjects.allLoopObjects) {
                                        if (loops.fileSizeInBytes > 0) {
                                            loopsRecorded += 1
                                        }
                                    }
                                    if (loopsRecorded == 1) {
                                        trackRecBtnLayout.visibility = View.VISIBLE
                                    } else if (loopsRecorded == 2) {
                                        mLatencyLayout.visibility = View.VISIBLE
                                    }
                                }
                            }
                            println("dbg isrec? " + isRecording)
                        }
                    } else {
                        // Tap outside every loop: the selection is cleared and the panel is
                        // collapsed after 200 ms.
                        cfgClicked = false
                        identifiedPos = -1
                        postDelayed({
                            mSettingsCardView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
                        }, 200)
                    }

                }else if (tappedCircle.second == 1){
                    // The fx panel opens only for loops that hold audio, and its seek bars are
                    // loaded from that loop.
                    if (MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fileSizeInBytes > 0) {
                        println("dbg cfg clicked " + tappedCircle.first + " " + MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxVolume + " " + MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxPitch)

                        postDelayed({
                            mSettingsCardView.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED)
                        }, 200)

                        (mContext as MainActivity).volumeSeekBar.setProgress((MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxVolume * 100f).toInt())
                        // Volume, pitch, reverb and filter are shown as value × 100, so a volume
                        // of 0.75 becomes 75. A delay of 0 shows 0, and otherwise (1 / fxDelay) /
                        // 4 is truncated: 0.05 gives 20 / 4 = 5.
                        if (MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxDelay == 0f) {
                            (mContext as MainActivity).delaySeekBar.setProgress(0)
                        } else {
                            (mContext as MainActivity).delaySeekBar.setProgress(((1f / MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxDelay) / 4).toInt())
                        }
                        (mContext as MainActivity).pitchSeekBar.setProgress((MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxPitch * 100f).toInt())
                        (mContext as MainActivity).reverbSeekBar.setProgress((MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxReverbRoomsize * 100f).toInt())
                        (mContext as MainActivity).filterSeekBar.setProgress((MainActivity.globalObjects.allLoopObjects[tappedCircle.first].fxFilter * 100f).toInt())
                    }
                }
            }else{
                // A tap while the panel is open only collapses it, after 200 ms, and no loop is
                // picked.
                if (mSettingsCardView.panelState == SlidingUpPanelLayout.PanelState.EXPANDED) {
                    postDelayed({
                        mSettingsCardView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
                    }, 200)
                }
            }
        }

        return mDetector.onTouchEvent(event)
    }

    /**
     * Receives the events that onTouchEvent forwards. Most callbacks return true to consume the
     * gesture, and onDown must return true so the detector keeps tracking it and can report the
     * long press.
     */
    class MyGestureListener(val theContext: Context) : GestureDetector.SimpleOnGestureListener() {
        override fun onDown(event: MotionEvent): Boolean {
            Log.d("TAG", "onDown: ")
            return true
        }

        override fun onFling(
            event1: MotionEvent,
            event2: MotionEvent,
            velocityX: Float,
            velocityY: Float
        ): Boolean {
            return true
        }

        /**
         * Depends on identifiedPos from the ACTION_DOWN of the same press. The dialog title
         * numbers loops from 1. The OK handler reads identifiedPos only when pressed, so if the
         * panel has collapsed meanwhile it passes -1, which deleteLoop ignores.
         */
        override fun onLongPress(e: MotionEvent) {

            if (identifiedPos != -1){
                //delete the marked loop
                val builder = AlertDialog.Builder(theContext)
                builder.setTitle("Delete Loop " + (identifiedPos+1) + "?")

                builder.setPositiveButton("OK") { dialog, which ->
                    deleteLoop(identifiedPos)
                }
                builder.setNegativeButton("Cancel") { dialog, which ->
                }

                builder.show()
            }
        }
        override fun onDoubleTap(e: MotionEvent): Boolean {
            return true
        }


        override fun onScroll(
            e1: MotionEvent,
            e2: MotionEvent,
            distanceX: Float,
            distanceY: Float
        ): Boolean {
            return true
        }


        override fun onSingleTapConfirmed(e: MotionEvent): Boolean {

            Log.i("TAG", "onSingleTapConfirmed: ")
            return true
        }
    }


    /**
     * Sets up the paints used by onDraw. Before the first onSizeChanged they keep their defaults.
     * mutedPaint is shared, and its alpha of 60 out of 255 fades muted loops.
     */
    fun setupColors() {

        curvePaint.color = ContextCompat.getColor(
            mContext,
            R.color.colorRecording
        )
        curvePaint.style = Paint.Style.STROKE
        curvePaint.strokeWidth = 2f


        //just for drawing out player time
        barsPaint.color = Color.WHITE
        barsPaint.textSize =
            24f
        barsPaint.style = Paint.Style.FILL

        fxMarkedPaint.setColor(
            ContextCompat.getColor(
                mContext,
                R.color.colorRecordingActive
            )
        )
        fxMarkedPaint.style = Paint.Style.STROKE
        fxMarkedPaint.strokeWidth = 4f

        mutedPaint.color = ContextCompat.getColor(mContext, R.color.mutedColor)
        mutedPaint.alpha = 60

    }

    /**
     * For each slot it draws a ring, then the loop bitmap centred on centerPos, then, for recorded
     * loops, the fx icon and the bar count. Bitmap offsets use bitmapSize[0] on both axes, which
     * works because onSizeChanged makes the bitmaps square.
     */
    override fun onDraw(canvas: Canvas) {

        super.onDraw(canvas)


        for (loops in 0 until MainActivity.globalObjects.allLoopObjects.size){
            if (MainActivity.globalObjects.allLoopObjects[loops].fileSizeInBytes == 0){
                // An empty slot that is recording gets the highlighted ring. Other empty slots get
                // a plain ring only while neither kind of recording runs.
                if (loops == whichLoopRecording){ //exactly the one that is recording
                    canvas.drawCircle(MainActivity.globalObjects.allLoopObjects[loops].centerPos[0], MainActivity.globalObjects.allLoopObjects[loops].centerPos[1], MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 4f, fxMarkedPaint)
                }else{
                    if (!isRecording && !isTrackRecording){
                        canvas.drawCircle(MainActivity.globalObjects.allLoopObjects[loops].centerPos[0], MainActivity.globalObjects.allLoopObjects[loops].centerPos[1], MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 4f, curvePaint)
                    }
                }
            }else{
                // During track recording, recorded loops get a ring 24 px outside their
                // quarter-size ring.
                if (isTrackRecording){
                    canvas.drawCircle(MainActivity.globalObjects.allLoopObjects[loops].centerPos[0], MainActivity.globalObjects.allLoopObjects[loops].centerPos[1], (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 4) + 24,curvePaint)
                }
            }

            if (MainActivity.globalObjects.allLoopObjects[loops].bitmap != null) {

                if (!MainActivity.globalObjects.allLoopObjects[loops].muted) {

                    canvas.drawBitmap(
                        MainActivity.globalObjects.allLoopObjects[loops].bitmap!!,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[0] - (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 2f),
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[1] - (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 2f),
                        curvePaint
                    )
                } else {
                    canvas.drawBitmap(
                        MainActivity.globalObjects.allLoopObjects[loops].bitmap!!,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[0] - (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 2f),
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[1] - (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 2f),
                        mutedPaint
                    )
                }
            }

            if (MainActivity.globalObjects.allLoopObjects[loops].fileSizeInBytes > 0) {
                if (loops == identifiedPos && cfgClicked) {
                    // The fx icon is centred horizontally and its top sits one third of the bitmap
                    // size below the loop centre. The marked variant marks the loop whose fx area
                    // was last tapped.
                    canvas.drawBitmap(
                        cfgBitmapMarked,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[0] - cfgBitmapMarked.width / 2,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[1] + (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 3f), fxMarkedPaint
                    )
                } else {
                    canvas.drawBitmap(
                        cfgBitmap,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[0] - cfgBitmap.width / 2,
                        MainActivity.globalObjects.allLoopObjects[loops].centerPos[1] + (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 3f), curvePaint
                    )
                }

                //drawing absolute loop length to preview
                val drawableLoopLengthInBars = kotlin.math.ceil(MainActivity.globalObjects.allLoopObjects[loops].fileSizeInBytes / (GlobalObjects.smallestBarInMs * (deviceSampleRate * 4f / 1000f))).toInt().toString()
                // The bar count is rounded up from fileSizeInBytes / (smallestBarInMs × sampleRate
                // × 4 / 1000). At 48000 Hz and 2000 ms, a 1,000,000-byte loop gives 1,000,000 /
                // 384,000 = 2.6, shown as 3. A smallestBarInMs of 0 yields Infinity, which toInt
                // turns into Int.MAX_VALUE.
                canvas.drawText(drawableLoopLengthInBars, MainActivity.globalObjects.allLoopObjects[loops].centerPos[0] + (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 8f), MainActivity.globalObjects.allLoopObjects[loops].centerPos[1] + (MainActivity.globalObjects.allLoopObjects[loops].bitmapSize[0] / 8f), barsPaint)

            }
        }

    }

    /**
     * All setup happens only when h > 0. canvasIsReady, the one-time permission request and
     * setupColors run on every call.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        drCanvas = Canvas()

        if (h > 0) {

            mLayoutSize[0] = w
            mLayoutSize[1] = h

            // Loop positions are set before the per-loop bitmap sizes below.
            MainActivity.globalObjects.setupLoopPositions(w, h.toFloat())

            bitmap = Bitmap.createBitmap(2048, h, Bitmap.Config.ARGB_8888)

            val cfgDrawable = resources.getDrawable(R.drawable.loopfx)
            // Passing h as gotWidth makes the icon h/3 wide and h/9 tall when the drawable is not
            // a BitmapDrawable.
            cfgBitmap = drawableToBitmap(cfgDrawable, h)

            val cfgMarkedDrawable = resources.getDrawable(R.drawable.loopfxmarked)
            cfgBitmapMarked = drawableToBitmap(cfgMarkedDrawable, h)


            mSettingsLayout = (mContext as Activity).findViewById(R.id.settingsLayout)

            mSettingsCardView = (mContext as Activity).findViewById(R.id.settingsCardView)

            // Each call adds one more listener. A collapse by any route clears the selection so
            // onDraw stops marking the fx icon.
            mSettingsCardView.addPanelSlideListener(object : SlidingUpPanelLayout.PanelSlideListener{
                override fun onPanelSlide(panel: View, slideOffset: Float) {
                    Log.i("", "onPanelSlide, offset $slideOffset")
                }

                override fun onPanelStateChanged(
                    panel: View,
                    previousState: SlidingUpPanelLayout.PanelState,
                    newState: SlidingUpPanelLayout.PanelState
                ) {
                    if (newState == SlidingUpPanelLayout.PanelState.COLLAPSED){
                        println("dbg fading")
                        cfgClicked = false
                        identifiedPos = -1
                    }
                    Log.i("", "onPanelStateChanged $newState")
                }

            })

            // A tap on the faded area behind the panel clears the selection and collapses the
            // panel right away.
            mSettingsCardView.setFadeOnClickListener(object : OnClickListener {
                override fun onClick(p0: View?) {
                    println("dbg fading")
                    cfgClicked = false
                    identifiedPos = -1
                    mSettingsCardView.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED)
                }
            })


            mLatencyLayout = (mContext as Activity).findViewById(R.id.mainLatencyLayout)

            trackRecBtn = (mContext as Activity).findViewById(R.id.trackRecorderBtn)
            trackRecBtnLayout = (mContext as Activity).findViewById(R.id.trackBtnLayout)

            //initialize one bitmap and canvas per loop
            val allLoopObj = MainActivity.globalObjects.allLoopObjects
            // Each slot gets a square bitmap of h/4 truncated, so h = 1000 gives 250 px, and
            // bitmapSize holds the same value as a float. The bitmap is replaced on every size
            // change, dropping what was drawn before.
            for (i in 0 until allLoopObj.size){
                allLoopObj[i].bitmapSize[0] = (h/4f).toInt().toFloat()
                allLoopObj[i].bitmapSize[1] = allLoopObj[i].bitmapSize[0]
                allLoopObj[i].bitmap = Bitmap.createBitmap((h/4f).toInt(), (h/4f).toInt(), Bitmap.Config.ARGB_8888)

                allLoopObj[i].canvas = Canvas()
                allLoopObj[i].canvas?.setBitmap(allLoopObj[i].bitmap)
                println("dbg bitmap " + i + " " + allLoopObj[i].bitmap)
            }

            drCanvas.setBitmap(bitmap)

        }

        GlobalObjects.canvasIsReady = true

        // gotFromPrefs is shared through MainActivity's companion, so the permission request and
        // start run only once per process.
        if (!gotFromPrefs){
            (mContext as MainActivity).reqPermissionsAndStart()

            gotFromPrefs = true
        }


        setupColors()

    }


}
