/*
 * Groups a multi-file conversion: a shared context, callbacks for overall progress, the finished
 * file list or a single failure, and a map giving each input file its own per-file callbacks.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.conversion

import android.content.Context
import java.io.File

class MultipleConversionTask {
    lateinit var context: Context
    lateinit var onProgress: (String?, String?, Int?) -> Unit
    lateinit var onComplete: (ArrayList<File>) -> Unit
    lateinit var onFail: () -> Unit

    lateinit var fileMap: Map<File, ConversionTaskController>

    class ConversionTaskController {
        lateinit var onProgress: (String?, String?, Int?) -> Unit
        lateinit var onComplete: (File) -> Unit
        lateinit var onNetworkException: () -> Unit
        lateinit var onServerError: () -> Unit
    }

}
