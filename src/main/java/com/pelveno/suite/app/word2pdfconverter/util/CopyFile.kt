package com.pelveno.suite.app.word2pdfconverter.util

import java.io.File
import java.io.InputStream
import java.io.OutputStream

object CopyFile {

    /**
     * Copies the file into the stream, telling the listener each new whole percentage copied. The
     * stream stays open.
     */
    fun withProgress(source: File, target: OutputStream, listener: Listener<Int>) {
        val total = source.length()
        var copied = 0L
        var reported = -1
        source.inputStream().use { input ->
            val buffer = ByteArray(8192)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                target.write(buffer, 0, read)
                copied += read
                val percentage = (copied * 100 / total).toInt()
                if (percentage != reported) {
                    reported = percentage
                    listener.handle(percentage)
                }
            }
        }
    }

    /**
     * Copies the whole stream into the target and closes the target; the source stays open.
     */
    fun sync(source: InputStream, target: OutputStream) {
        target.use { source.copyTo(it) }
    }
}
