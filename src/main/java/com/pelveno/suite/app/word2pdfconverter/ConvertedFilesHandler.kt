/*
 * Acts as a callback taking the converted files and passes a ShowDoneDialog, built from this
 * handler and those files, to the task's quiet extension.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.view.View

import com.pelveno.suite.app.word2pdfconverter.backend.conversion.MultipleConversionTask
import com.pelveno.suite.app.word2pdfconverter.extensions.quiet

import java.io.File

class ConvertedFilesHandler(val task: MultipleConversionTask, val activity: ConversionActivity, cardFileMap: Map<*, View>) : (ArrayList<File>) -> Unit {

    override fun invoke(files: ArrayList<File>) {

        task.quiet(ShowDoneDialog(this, files))

    }

}
