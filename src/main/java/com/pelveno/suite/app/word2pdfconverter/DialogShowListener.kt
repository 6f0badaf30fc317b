/*
 * Loads an interstitial ad each time the done dialog shows and displays it as soon as it has
 * loaded; the activity comes from the ShowDoneDialog handed in.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.content.DialogInterface
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd

/**
 * Shows an interstitial ad behind the done dialog once it has loaded.
 */
class DialogShowListener(val outer: ShowDoneDialog) : DialogInterface.OnShowListener {

    override fun onShow(dialog: DialogInterface) {
        val activity = outer.outer.activity
        val interstitialAd = InterstitialAd(activity)
        interstitialAd.adUnitId = activity.getString(R.string.admob_interstitial_id)
        // The ad appears only from onAdLoaded, so a failed load leaves the dialog alone.
        interstitialAd.adListener = object : AdListener() {
            override fun onAdLoaded() {
                interstitialAd.show()
            }
        }
        interstitialAd.loadAd(AdRequest.Builder().addTestDevice(activity.getString(R.string.ad_test_device)).build())
    }
}
