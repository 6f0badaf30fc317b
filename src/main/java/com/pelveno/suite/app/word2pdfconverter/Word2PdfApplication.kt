/*
 * Runs once when the process starts, before any activity. It initializes the ads SDK with an app
 * id from resources, then the Paper key-value store, then the shared Backend instance.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.app.Application
import com.google.android.gms.ads.MobileAds
import com.pelveno.suite.word2pdfconverter.backend.Backend
import io.paperdb.Paper

class Word2PdfApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        MobileAds.initialize(this, getString(R.string.admob_ca_app_pub_id))

        Paper.init(this)

        Backend.sharedInstance.init(this)
    }

}
