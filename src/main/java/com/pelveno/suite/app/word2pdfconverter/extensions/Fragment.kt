/*
 * Small Fragment helpers that post a lambda to the main or background thread through Needle, or
 * run it printing any exception, and open a PDF via the activity.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import androidx.fragment.app.Fragment
import needle.Needle
import java.io.File

fun Fragment.ui(it: () -> Unit) {
    // activity!! throws if the fragment is detached; a finishing activity drops the work.
    if (activity!!.isFinishing) return
    Needle.onMainThread().execute { it() }
}

fun Fragment.background(it: () -> Unit) {
    if (activity!!.isFinishing) return
    Needle.onBackgroundThread().execute { it() }
}

fun Fragment.quiet(it: () -> Unit) {
    try {
        it()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun Fragment.openPdfFile(it: File) {
    activity!!.openPdfFile(it)
}
