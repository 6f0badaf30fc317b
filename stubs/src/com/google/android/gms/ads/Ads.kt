/*
 * Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads), which is not served here and
 * whose ad service can't be reached: a plain stand-in so the app's code runs. It shows no ads and
 * loads none; AdView is an empty View that layouts can hold.
 */
package com.google.android.gms.ads

import android.content.Context
import android.util.AttributeSet
import android.view.View

object MobileAds {
    @JvmStatic
    fun initialize(context: Context, applicationId: String) {}
}

class AdRequest private constructor() {
    class Builder {
        fun addTestDevice(deviceId: String) = this
        fun build() = AdRequest()
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
}

class AdView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    fun loadAd(request: AdRequest) {}
}

/** Never loads an ad, so its listener's onAdLoaded is never called and nothing is shown. */
class InterstitialAd(val context: Context) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    fun loadAd(request: AdRequest) {}
    fun show() {}
}
