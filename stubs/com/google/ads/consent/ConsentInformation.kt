// Plain stand-in for the ads consent SDK, which is not served here. It keeps the consent status
// in the app's SharedPreferences, answers UNKNOWN until one is stored and, having no server to
// ask where the user is, treats the location as unknown.
package com.google.ads.consent

import android.content.Context

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus?)
    fun onFailedToUpdateConsentInfo(errorDescription: String?)
}

class ConsentInformation private constructor(context: Context) {

    private val prefs = context.applicationContext.getSharedPreferences("consent", Context.MODE_PRIVATE)

    var consentStatus: ConsentStatus
        get() = ConsentStatus.valueOf(prefs.getString("status", null) ?: ConsentStatus.UNKNOWN.name)
        set(value) = prefs.edit().putString("status", value.name).apply()

    /**
     * Always true in this stub; the SDK answers from the location its server reports.
     */
    val isRequestLocationInEeaOrUnknown: Boolean
        get() = true

    fun requestConsentInfoUpdate(listener: ConsentInfoUpdateListener) {
        listener.onConsentInfoUpdated(consentStatus)
    }

    companion object {
        fun getInstance(context: Context) = ConsentInformation(context)
    }
}
