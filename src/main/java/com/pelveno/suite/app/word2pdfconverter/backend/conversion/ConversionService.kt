/*
 * Converts one document to PDF through a remote HTTP service. convertFile zips the input into
 * workDir, and uploadConnection opens a multipart connection and hands it to a lambda. That lambda
 * streams the zip, reads the response code and, on success, downloads, unzips and renames the
 * returned PDF. Progress, completion and failure reach the caller only through the callbacks held
 * by the ConversionTask. Network-level exceptions go to onNetworkException and any other exception
 * to onServerError.
 */
package com.pelveno.suite.app.word2pdfconverter.backend.conversion

import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.extensions.waitFor
import com.pelveno.suite.app.word2pdfconverter.extensions.withAppendedExtension
import com.pelveno.suite.app.word2pdfconverter.util.CopyFile
import com.pelveno.suite.app.word2pdfconverter.util.Listener
import com.pelveno.suite.app.word2pdfconverter.util.Zip
import com.pelveno.suite.word2pdfconverter.backend.Backend
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.io.PrintWriter
import java.net.ConnectException
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.URL
import java.net.URLConnection
import java.net.UnknownHostException

class ConversionService {

    private fun prepareFileForUpload(workDir: File, file: File): File {
        // The archive is named after the input plus .zip, so report.docx becomes report.docx.zip
        // inside workDir.
        val zippedFile = File(workDir, file.name + ".zip")
        Zip.zipSingleFile(file, zippedFile)

        return zippedFile
    }

    private fun uploadConnection(upload: (URLConnection, String) -> Unit, premiumUser: Boolean) {
        // The boundary is the current time in milliseconds as a hex string; it is used both in the
        // Content-Type header and as the part delimiter the upload lambda writes.
        val boundary = java.lang.Long.toHexString(System.currentTimeMillis())

        // The endpoint comes from the conversion.server.url system property, with a built-in
        // default when the property is unset.
        val connection = URL(System.getProperty("conversion.server.url", "http://conversion.example:8080/conversion/convert_to_pdf")).openConnection()
        connection.doInput = true
        connection.doOutput = true
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")

        // The upload lambda runs synchronously on this thread, so its exceptions propagate to the
        // catch blocks in convertFile.
        upload(connection, boundary)

    }

    fun convertFile(workDir: File, task: ConversionTask) {
        val context = task.context
        val file = task.file
        val onProgress = task.onProgress
        val onComplete = task.onComplete
        val onNetworkException = task.onNetworkException
        val onServerError = task.onServerError
        val premiumUser = task.premiumUser

        // The start time is taken before zipping and uploading, so the 20-second minimum below
        // counts the whole conversion.
        val startTime = System.currentTimeMillis()
        // Any exception thrown while zipping, uploading, downloading or unzipping ends up in one
        // of the catch blocks below, so callers learn of failure only through the callbacks.
        try {
            // The third progress argument is a fixed step: 0 here, 10 when the upload starts, 50
            // throughout the upload and 70 for the download. The live upload percentage appears
            // only in the text.
            onProgress(
                context.getString(R.string.converting),
                context.getString(R.string.starting),
                0
            )
            // compress file before uploading
            val zippedFile = prepareFileForUpload(workDir, file)
            // Receives the server's zipped reply, for example report.docx.pdf.zip.
            val tempZippedPdfFile = File(workDir, file.name + ".pdf.zip")

            uploadConnection( { connection, boundary ->
                onProgress(
                    context.getString(R.string.converting),
                    context.getString(R.string.uploading_file),
                    10
                )

                // Header text goes through the writer while file bytes go straight to os, so each
                // writer flush keeps the text and the raw bytes in the right order on the stream.
                connection.getOutputStream().use { os ->
                    PrintWriter(
                        OutputStreamWriter(os, "UTF-8"),
                        true
                    )
                        .use { writer ->
                            writer.append("--$boundary").append("\r\n")
                            writer.append("Content-Disposition: form-data; name=\"file\"; filename=\"" + zippedFile.name + "\"")
                                .append("\r\n")
                            writer.append("Content-Type: " + URLConnection.guessContentTypeFromName(zippedFile.name))
                                .append("\r\n")
                            writer.append("Content-Transfer-Encoding: binary").append("\r\n")
                            // The blank line ends the part headers, and flushing here pushes them
                            // out before CopyFile writes the file bytes directly to os.
                            writer.append("\r\n").flush()

                            CopyFile.withProgress(
                                zippedFile,
                                os,
                                object : Listener<Int> {
                                    override fun handle(percentage: Int?) {
                                        onProgress(
                                            context.getString(R.string.converting),
                                            context.getString(R.string.uploading_file) + " (" + percentage + "%) ",
                                            50
                                        )
                                    }
                                })

                            os.flush()
                            writer.append("\r\n").flush()
                            // The closing delimiter carries a trailing -- to mark the end of the
                            // multipart body.
                            writer.append("--$boundary--").append("\r\n").flush()
                        }
                }

                val httpConnection = connection as HttpURLConnection
                // Reading responseCode completes the request and waits for the server's status.
                val responseCode = httpConnection.responseCode

                // Only HTTP 200 yields a PDF; every other status reports onServerError without
                // reading the body.
                when (responseCode) {
                    HttpURLConnection.HTTP_OK -> {
                        onProgress(
                            context.getString(R.string.converting),
                            context.getString(R.string.downloading_pdf),
                            70
                        )

                        httpConnection.getInputStream().use { inputStream ->
                            CopyFile.sync(inputStream, FileOutputStream(tempZippedPdfFile))
                        }

                        // unzip downloaded pdf file
                        val unzippedFile = Zip.unzipSingleFile(tempZippedPdfFile, workDir)
                        // pdf file
                        val pdfFile = file.withAppendedExtension("pdf")
                        // rename pdf file to convenient name.
                        unzippedFile.renameTo(pdfFile)
                        // premium users get the file without the minimum wait.
                        if (Backend.sharedInstance.isPremiumUser()) {
                            onComplete(pdfFile)
                            return@uploadConnection
                        }
                        // other users wait until at least 20 seconds have passed since the start
                        val endTime = System.currentTimeMillis()
                        // For example, if 5000 ms have passed, duration is 15000 and waitFor runs
                        // before onComplete; after 25000 ms it is -5000 and onComplete runs at
                        // once.
                        val duration = 20000 - (endTime - startTime)
                        if (duration > 0) {
                            waitFor(duration)
                            onComplete(pdfFile)
                        } else {
                            onComplete(pdfFile)
                        }
                    }
                    else ->
                        onServerError()
                }

                zippedFile.delete()
            }, premiumUser)

            tempZippedPdfFile.delete()
        } catch (ex: ConnectException) {
            onNetworkException()
        } catch (ex: UnknownHostException) {
            // Network error
            onNetworkException()
        } catch (ex: SocketException) {
            onNetworkException()
        } catch (ex: Exception) {
            // Everything other than the network exceptions above, including file and zip errors,
            // is reported as a server error.
            onServerError()
        }
    }
}
