/*
 * Loads the banner in the activity's adView in one of two ways: as a plain request, or with the
 * "npa" extra for non-personalized ads. It can also ask the user which kind to use through a
 * dialog, whose buttons store the choice in ConsentInformation before loading. Every method casts
 * or unwraps ctx, so callers must pass a non-null Activity whose layout holds adView.
 */
package com.valtenia.valtenia

import android.app.Activity
import android.content.Context
import android.os.Bundle

import androidx.appcompat.app.AlertDialog

import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.ads.mediation.admob.AdMobAdapter
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView

class AdHelper {
    companion object {

        fun showPersonalizedAds(ctx: Context?) {
            (ctx as Activity).findViewById<AdView>(R.id.adView).loadAd(AdRequest.Builder().build())
        }

        fun showNonPersonalizedAds(ctx: Context?) {
            val extras = Bundle()
            // The value "1" under "npa", sent to the AdMob adapter, marks this request as
            // non-personalized.
            extras.putString("npa", "1")
            (ctx as Activity).findViewById<AdView>(R.id.adView)
                .loadAd(AdRequest.Builder().addNetworkExtrasBundle(AdMobAdapter::class.java, extras).build())
        }

        // Asks the user to choose, stores the answer and shows the matching ads.
        fun requestConsent(ctx: Context?) {
            val builder = AlertDialog.Builder(ctx!!)
            builder.setTitle("Ads")
            builder.setMessage("This app is free because of ads. May they be personalized?")
            // The dialog can only close through a button, so a consent status is always stored
            // before it goes.
            builder.setCancelable(false)
            builder.setPositiveButton("Personalized") { _, _ ->
                ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.PERSONALIZED
                showPersonalizedAds(ctx)
            }
            builder.setNegativeButton("Non-personalized") { _, _ ->
                ConsentInformation.getInstance(ctx).consentStatus = ConsentStatus.NON_PERSONALIZED
                showNonPersonalizedAds(ctx)
            }
            builder.show()
        }
    }
}
