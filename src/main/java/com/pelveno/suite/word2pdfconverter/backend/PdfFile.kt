/*
 * Wraps a mutable File in a data class whose equality compares that File.
 */
package com.pelveno.suite.word2pdfconverter.backend

import java.io.File

data class PdfFile(var file: File)
