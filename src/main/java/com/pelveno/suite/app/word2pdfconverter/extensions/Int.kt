package com.pelveno.suite.app.word2pdfconverter.extensions

fun Int.percentRelativeTo(total: Int): Float {
    // A zero receiver returns 0f, also for a zero total, instead of a NaN quotient.
    if (this == 0) return 0f
    return this.toFloat() / total * 100f
}
