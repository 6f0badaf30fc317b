/*
 * Holds the root folder, query, cache flag and three result callbacks of one PDF file search;
 * lateinit fields throw if read before being set.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.pdf

import com.pelveno.suite.word2pdfconverter.backend.PdfFile

import java.io.File

class PdfFilesSearchTask {

    lateinit var root: File
    lateinit var query: String
    var acceptWholeCachedResults = false

    lateinit var onStart: () -> Unit
    lateinit var onResult: (List<PdfFile>) -> Unit
    lateinit var onComplete: () -> Unit

}
