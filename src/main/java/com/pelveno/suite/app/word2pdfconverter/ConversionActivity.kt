package com.pelveno.suite.app.word2pdfconverter

import android.os.Bundle
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.pelveno.suite.app.word2pdfconverter.backend.conversion.MultipleConversionTask
import com.pelveno.suite.app.word2pdfconverter.extensions.maxUploadSize
import com.pelveno.suite.word2pdfconverter.backend.Backend
import java.io.File

/**
 * Converts the files given under ARG_FILES one after the other, with a card per file showing its
 * progress, and the done dialog when all have run.
 */
class ConversionActivity : BaseActivity() {
    companion object {
        /**
         * The caller puts an ArrayList<File> under this key.
         */
        const val ARG_FILES = "ARG_FILES"
    }

    // The cards of the files that are converted, in the order given.
    val cardFileMap = LinkedHashMap<File, View>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_conversion)
        setSupportActionBar(findViewById(R.id.toolbar))

        @Suppress("UNCHECKED_CAST")
        val files = intent.getSerializableExtra(ARG_FILES) as ArrayList<File>
        val cards = findViewById<LinearLayout>(R.id.cards)
        for (file in files) {
            val card = layoutInflater.inflate(R.layout.conversion_card, cards, false)
            card.findViewById<TextView>(R.id.fileName).text = file.name
            cards.addView(card)
            // A file over the upload limit is not sent; its card says why.
            if (file.length() > maxUploadSize) {
                card.findViewById<TextView>(R.id.statusMessage).text =
                    getString(R.string.file_too_large, maxUploadSize / (1024 * 1024))
            } else {
                cardFileMap[file] = card
            }
        }

        convert()
    }

    private fun convert() {
        val task = MultipleConversionTask()
        task.context = this
        task.fileMap = cardFileMap.entries.associate { entry -> entry.key to createController(entry) }
        task.onProgress = { _, message, _ -> findViewById<TextView>(R.id.overallMessage).text = message }
        task.onComplete = ConvertedFilesHandler(task, this, cardFileMap)
        Backend.sharedInstance.convert(task)
    }

    private fun createController(entry: Map.Entry<File, View>) = MultipleConversionTask.ConversionTaskController().apply {
        val statusMessage = entry.value.findViewById<TextView>(R.id.statusMessage)
        val progressBar = entry.value.findViewById<ProgressBar>(R.id.progressBar)
        val activity = this@ConversionActivity
        onProgress = UpdateProgress(statusMessage, progressBar, entry, activity, cardFileMap)
        onComplete = FadeOutEntry(statusMessage, progressBar, entry, activity, cardFileMap)
        onNetworkException = ShowConnectionError(statusMessage, progressBar, entry, activity, cardFileMap)
        onServerError = ShowServerError(statusMessage, progressBar, entry, activity, cardFileMap)
    }
}
