/*
 * No-argument callback that sets the status text to the activity's server-error string; unlike the
 * fade-out path, the card stays visible.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

class ShowServerError(val statusMessage: TextView, val progressBar: ProgressBar, val entry: Map.Entry<*, View>, val activity: ConversionActivity, cardFileMap: Map<*, View>) : () -> Unit {

    override fun invoke() {
        statusMessage.text = activity.getString(R.string.server_error)
    }

}
