/*
 * Progress callback that copies the detail message into the status text and the progress value
 * onto the bar.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

class UpdateProgress(val statusMessage: TextView, val progressBar: ProgressBar, val entry: Map.Entry<*, View>, val activity: ConversionActivity, cardFileMap: Map<*, View>) : (String?, String?, Int?) -> Unit {

    override fun invoke(generalMessage: String?, detailMessage: String?, progress: Int?) {

            statusMessage.text = detailMessage
            // A null progress resets the bar to 0.
            progressBar.progress = progress ?: 0

        }

}
