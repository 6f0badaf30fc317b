/*
 * Helpers for File: build related paths, test the name's ending case-insensitively, and derive a
 * path-based key and shortened display name.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import java.io.File

/**
 * Example: report.docx with "pdf" becomes report.docx.pdf in the same folder.
 */
fun File.withAppendedExtension(extension: String) = File(parentFile, "$name.$extension")

fun File.createFileIfNotExists(name: String): File {
    if (!isDirectory) throw IllegalStateException(
        "Cannot create a file from " +
                "a file reference. The reference must be to valid existing " +
                "directory."
    )
    val file = File(this, name)
    // An existing file is returned unchanged, not emptied.
    if (!file.exists()) file.createNewFile()
    return file
}

fun File.md5() = absolutePath.generateIdentifier()

fun File.isDoc() = isFile && name.toLowerCase().endsWith("doc")

fun File.isPdf() = isFile && name.toLowerCase().endsWith("pdf")

fun File.isDocx() = isFile && name.toLowerCase().endsWith("docx")


fun File.abbreviateName(maxLength: Int): String {
    return name.abbreviateMiddle("...", maxLength)
}
