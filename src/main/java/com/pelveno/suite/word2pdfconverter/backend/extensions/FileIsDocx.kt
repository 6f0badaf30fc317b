package com.pelveno.suite.word2pdfconverter.backend.extensions

import java.io.File

/**
 * Является ли файл данным типом
 */
fun File.isDocx(): Boolean {

    return if (isFile) {

        // Matches any name ending in "docx", case-insensitively, with or without a dot.
        name.toLowerCase().endsWith("docx")
    } else {

        false
    }
}
