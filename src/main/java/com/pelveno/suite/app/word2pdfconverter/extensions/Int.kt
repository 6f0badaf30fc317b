package com.pelveno.suite.app.word2pdfconverter.extensions

fun Int.percentRelativeTo(total: Int): Float {
    // A zero receiver returns 0f instead of an infinite or NaN quotient.
    if (this == 0) return 0f
    return total.toFloat() / this * 100f
}
