/*
 * Packs one file into a zip archive and unpacks the first entry of one, with every stream closed
 * by use.
 */
package com.pelveno.suite.app.word2pdfconverter.util

import java.io.File
import java.io.IOException
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

object Zip {

    fun zipSingleFile(source: File, target: File) {
        // The entry carries only the source's bare name, with no folders.
        ZipOutputStream(target.outputStream()).use { zip ->
            zip.putNextEntry(ZipEntry(source.name))
            source.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /**
     * Extracts the first entry into the directory under its own name (without any folders) and
     * returns it.
     */
    fun unzipSingleFile(source: File, targetDir: File): File {
        ZipInputStream(source.inputStream()).use { zip ->
            val entry = zip.nextEntry ?: throw IOException("${source.name} holds no file")
            // Folders in the entry name are dropped; any later entries are not read.
            val file = File(targetDir, File(entry.name).name)
            file.outputStream().use { zip.copyTo(it) }
            return file
        }
    }
}
