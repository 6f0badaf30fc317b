/*
 * Shows a dialog for one PDF file with a preview, its name and action buttons. newInstance stores
 * the file in the arguments bundle under "file"; onCreateDialog reads it back, inflates the layout
 * and passes both to setupLayout, which wires the buttons. Open and share call the host activity's
 * extension functions, while compress, split, merge, rotate and lock all go through openPdfSuite.
 */
package com.pelveno.suite.app.word2pdfconverter.dialog

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment

import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.word2pdfconverter.extensions.openPdfFileOnPdfSuite
import com.pelveno.suite.app.word2pdfconverter.extensions.share
import com.pelveno.suite.app.word2pdfconverter.extensions.showPdfPreview

import java.io.File

class PdfFileActionsDialog : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // A null parent is passed because the AlertDialog supplies the container for the view.
        val rootView =
            activity!!.layoutInflater.inflate(
                R.layout.pdf_actions_dialog,
                null
            )
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(rootView)
        builder.setCancelable(false)
        // Needs a File under "file", which newInstance puts there; a fragment created without
        // those arguments throws here.
        val pdfFile: File = arguments!!.getSerializable("file") as File
        setupLayout(rootView, pdfFile)
        return builder.create()
    }

    private fun setupLayout(
        rootView: View,
        pdfFile: File
    ) {
        // Works because the view was inflated with the activity's inflater; a host that is not an
        // AppCompatActivity throws a ClassCastException.
        val activity = rootView.context as AppCompatActivity
        val preview = rootView.findViewById<ImageView>(R.id.preview)
        val fileName = rootView.findViewById<TextView>(R.id.fileName)
        val open = rootView.findViewById<Button>(R.id.open)
        val share = rootView.findViewById<Button>(R.id.share)
        val compressPdf = rootView.findViewById<Button>(R.id.compressPdf)
        val splitPdf = rootView.findViewById<Button>(R.id.splitPdf)
        val mergePdf = rootView.findViewById<Button>(R.id.mergePdf)
        val rotatePdf = rootView.findViewById<Button>(R.id.rotatePdf)
        val lockPdf = rootView.findViewById<Button>(R.id.lockPdf)

        preview.showPdfPreview(pdfFile)
        fileName.text = pdfFile.name
        open.setOnClickListener { activity.openPdfFile(pdfFile) }
        share.setOnClickListener { activity.share(pdfFile) }
        // These five buttons share one handler, so which tool was tapped is not passed on.
        compressPdf.setOnClickListener { openPdfSuite(pdfFile) }
        splitPdf.setOnClickListener { openPdfSuite(pdfFile) }
        mergePdf.setOnClickListener { openPdfSuite(pdfFile) }
        rotatePdf.setOnClickListener { openPdfSuite(pdfFile) }
        lockPdf.setOnClickListener { openPdfSuite(pdfFile) }
    }

    /**
     * Uses the fragment's context, which is the host activity while the dialog is shown.
     */
    private fun openPdfSuite(pdfFile: File) {
        (context as Activity).openPdfFileOnPdfSuite(pdfFile)
    }

    companion object {

        /**
         * Lets Java callers write PdfFileActionsDialog.newInstance(file) without going through
         * Companion.
         */
        @JvmStatic
        fun newInstance(
            pdfFile: File
        ) =
            PdfFileActionsDialog().apply {
                arguments =
                    Bundle().apply {
                        // File is Serializable, so it stays in the arguments when the fragment is
                        // recreated.
                        putSerializable("file", pdfFile)
                    }
            }
    }
}
