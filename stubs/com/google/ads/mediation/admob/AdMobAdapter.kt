// Plain stand-in for the ads SDK's AdMob adapter class, which is not served here: AdRequest keys
// its network extras (such as "npa", non-personalized ads) by this class.
package com.google.ads.mediation.admob

class AdMobAdapter
