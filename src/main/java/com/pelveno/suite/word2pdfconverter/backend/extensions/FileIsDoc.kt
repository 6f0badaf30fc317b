package com.pelveno.suite.word2pdfconverter.backend.extensions

import java.io.File

/**
 * Является ли файл данным типом
 */
fun File.isDoc(): Boolean {

    return if (isFile) {

        // Matches any name ending in "doc", case-insensitively, with or without a dot.
        name.toLowerCase().endsWith("doc")
    } else {

        false
    }
}
