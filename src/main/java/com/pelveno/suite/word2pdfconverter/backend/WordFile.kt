/*
 * Wraps a mutable File and can be serialized because java.io.File is Serializable too.
 */
package com.pelveno.suite.word2pdfconverter.backend

import java.io.File
import java.io.Serializable

data class WordFile (var file: File): Serializable
