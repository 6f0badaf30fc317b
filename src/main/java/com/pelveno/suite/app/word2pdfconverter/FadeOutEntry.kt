/*
 * Callback run with a finished file that shows the done status, then fades out and hides the
 * entry's card view.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.word2pdfconverter.extensions.gone

import java.io.File

class FadeOutEntry(val statusMessage: TextView, val progressBar: ProgressBar, val entry: Map.Entry<*, View>, val activity: ConversionActivity, cardFileMap: Map<*, View>) : (File) -> Unit {

    override fun invoke(it: File) {
        statusMessage.text = activity.getString(R.string.done)

        // Waits one second, then fades for one second; the view is marked gone only once the
        // animation stops, so it stays in the layout while fading.
        ViewAnimator
                .animate(entry.value)
                .startDelay(1000)
                .fadeOut()
                .duration(1000)
                .onStop { entry.value.gone() }
                .start()
    }

}
