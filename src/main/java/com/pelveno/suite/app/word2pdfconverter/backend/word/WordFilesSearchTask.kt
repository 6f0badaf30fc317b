/*
 * Holds the root folder, query, cache flag and three result callbacks of one Word file search;
 * lateinit fields throw if read before being set.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.word

import com.pelveno.suite.word2pdfconverter.backend.WordFile

import java.io.File

class WordFilesSearchTask {

    lateinit var root: File
    lateinit var query: String
    var acceptWholeCachedResults = false

    lateinit var onStart: () -> Unit
    lateinit var onResult: (List<WordFile>) -> Unit
    lateinit var onComplete: () -> Unit

}
