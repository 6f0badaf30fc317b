/*
 * Shortens a file's name to maxLength, replacing its middle with three dots.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import java.io.File

/**
 * Получить обрезанное имя файла
 */
fun File.abbreviateName(maxLength: Int): String {
    return name.abbreviateMiddle("...", maxLength)
}
