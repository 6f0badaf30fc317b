/*
 * Shortens a string by keeping its start and end and putting a marker between them.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

/**
 * Получить обрезанную строку
 */
fun String.abbreviateMiddle(middle: String, length: Int): String {
    if (this.isEmpty()) {
        return this
    } else if (length < this.length && length >= middle.length + 2) {
        val targetLength: Int = length - middle.length
        // Odd leftovers go to the start: 10 chars, "..." and length 8 give target 5, start 3, end
        // 8, so "abc...ij".
        val startOffset: Int = targetLength / 2 + targetLength % 2
        val endOffset = this.length - targetLength / 2

        val builder = StringBuilder(length)
        builder.append(this.substring(0, startOffset)).append(middle).append(this.substring(endOffset))
        return builder.toString()
    } else {
        return this
    }
}
