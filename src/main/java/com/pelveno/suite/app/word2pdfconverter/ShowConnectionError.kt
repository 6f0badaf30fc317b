/*
 * No-argument callback that sets the status text to the activity's internet-connection string,
 * leaving the progress bar and card view unchanged.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

class ShowConnectionError(val statusMessage: TextView, val progressBar: ProgressBar, val entry: Map.Entry<*, View>, val activity: ConversionActivity, cardFileMap: Map<*, View>) : () -> Unit {

    override fun invoke() {
        statusMessage.text = activity.getString(R.string.internet_connection)
    }

}
