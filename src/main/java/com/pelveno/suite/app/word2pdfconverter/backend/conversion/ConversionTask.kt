/*
 * Carries one conversion request for ConversionService: the Android context for progress strings,
 * the input file, a premium flag and four result callbacks, all lateinit and read by convertFile.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.conversion

import android.content.Context
import java.io.File

class ConversionTask {
    lateinit var context: Context
    lateinit var file: File
    var premiumUser: Boolean = false
    lateinit var onProgress: (String?, String?, Int?) -> Unit
    lateinit var onComplete: (File) -> Unit
    lateinit var onNetworkException: () -> Unit
    lateinit var onServerError: () -> Unit
}
