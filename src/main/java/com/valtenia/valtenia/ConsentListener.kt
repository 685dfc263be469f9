/*
 * Picks which kind of ads to show, or asks for consent, once the consent status has been updated.
 * onConsentInfoUpdated maps each status to an AdHelper call. consentWithShowAd controls only
 * whether ads are shown; the consent request still runs when it is false. A failed update does
 * nothing.
 */
package com.valtenia.valtenia

import android.app.Activity
import android.content.Context

import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus

class ConsentListener(private val consentWithShowAd: Boolean, private val passedCtx: Context?) : ConsentInfoUpdateListener {
    override fun onFailedToUpdateConsentInfo(errorDescription: String?) {

    }

    override fun onConsentInfoUpdated(consentStatus: ConsentStatus?) {
        println("oskididthis")
        // User's consent status successfully updated.
        when (consentStatus) {
            ConsentStatus.PERSONALIZED -> {
                println("Showing Personalized ads")
                if (consentWithShowAd) {
                    AdHelper.showPersonalizedAds(passedCtx)
                }
            }
            ConsentStatus.NON_PERSONALIZED -> {
                println("Showing Non-Personalized ads")
                if (consentWithShowAd) {
                    AdHelper.showNonPersonalizedAds(passedCtx)
                }
            }
            ConsentStatus.UNKNOWN -> {
                println("Requesting Consent")
                // This branch needs passedCtx to be an Activity. Users in the EEA, or whose
                // location is unknown, are asked for consent; everyone else gets personalized ads
                // if showing is enabled.
                if (ConsentInformation.getInstance((passedCtx as Activity).baseContext)
                        .isRequestLocationInEeaOrUnknown) {
                    AdHelper.requestConsent(passedCtx)
                } else {
                    if (consentWithShowAd) {
                        AdHelper.showPersonalizedAds(passedCtx)
                    }
                }
            }
            // A null status leaves everything unchanged.
            null -> {}
        }

    }
}
