// Plain stand-in for the ads SDK's banner and request, which are not served here and whose ad
// service is not rebuilt: the banner keeps the request it was given and draws a placeholder that
// says whether the ad is personalized.
package com.google.android.gms.ads

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.util.AttributeSet
import android.view.View

class AdRequest private constructor(private val extras: Map<Class<*>, Bundle>) {

    fun getNetworkExtrasBundle(adapter: Class<*>): Bundle? = extras[adapter]

    class Builder {
        private val extras = HashMap<Class<*>, Bundle>()

        fun addNetworkExtrasBundle(adapter: Class<*>, bundle: Bundle) = apply { extras[adapter] = bundle }

        fun build() = AdRequest(extras)
    }
}

class AdView(context: Context, attrs: AttributeSet?) : View(context, attrs) {

    var request: AdRequest? = null
        private set

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { textSize = 14 * resources.displayMetrics.density }

    /**
     * Only keeps the request and redraws; the SDK fetches an ad over the network.
     */
    fun loadAd(adRequest: AdRequest) {
        request = adRequest
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        val adRequest = request ?: return
        val personalized = adRequest.getNetworkExtrasBundle(com.google.ads.mediation.admob.AdMobAdapter::class.java)?.getString("npa") != "1"
        canvas.drawColor(if (personalized) Color.rgb(0x1E, 0x88, 0xE5) else Color.rgb(0x8E, 0x24, 0xAA))
        paint.color = Color.WHITE
        canvas.drawText(if (personalized) "Ad (personalized)" else "Ad (non-personalized)", paint.textSize, height / 2f + paint.textSize / 3, paint)
    }
}
