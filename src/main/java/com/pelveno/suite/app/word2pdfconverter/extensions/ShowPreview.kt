/*
 * Loads preview thumbnails for image and PDF files into an ImageView with Picasso, falling back to
 * a red placeholder drawable. A PDF preview renders page 0 to a JPEG in the activity's cache
 * directory on a Needle background thread, naming the file by an MD5 hex of the PDF's absolute
 * path. Later calls for the same path reuse that file and only post the Picasso load back to the
 * UI thread. Both preview functions do nothing when the view's context is not an Activity.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.widget.ImageView

import com.pelveno.suite.app.word2pdfconverter.R
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

import needle.Needle

/**
 * Генерация идентификатора
 */
fun File.generateIdentifier(): String {
    return absolutePath.generateIdentifier()
}

/**
 * Генерация идентификатора
 */
fun String.generateIdentifier(): String {
    val md5: String = try {
        val digest: MessageDigest = MessageDigest.getInstance("MD5")
        val bytes = this.toByteArray()
        digest.update(bytes, 0, bytes.size)
        // BigInteger drops leading zeros, so the hex can be shorter than 32 characters, e.g. a
        // digest starting with byte 0x0A begins with "a".
        BigInteger(1, digest.digest()).toString(16)
    } catch (e: NoSuchAlgorithmException) {
        // Without MD5, the string itself becomes the name, with spaces removed and slashes turned
        // into dashes so that it stays one path segment.
        this.replace(" ", "").replace("/", "-")
    }
    return md5
}

/**
 * Создание предпросмотра изображения
 */
fun showImagePreview(file: File, imageView: ImageView) {
    try {

        if (imageView.context is Activity) {

            // A missing file shows the placeholder directly.
            if (file.exists()) {

                Picasso.with(imageView.context)
                    .load(file)
                    .resize(350, 500)
                    .centerInside()
                    .into(imageView)
            } else {

                Picasso.with(imageView.context)
                    .load(R.drawable.ic_image_preview_red_24dp)
                    .into(imageView)
            }
        }
    } catch (e: Exception) {

        Picasso.with(imageView.context)
            .load(R.drawable.ic_image_preview_red_24dp)
            .into(imageView)
    }
}

/**
 * Создание предпросмотра пдф
 */
fun showPdfPreview(pdfFile: File, imageView: ImageView) {
    try {

        if (imageView.context is Activity) {

            // Rendering and file writes run off the main thread; each Picasso call is posted back
            // with runOnUiThread.
            Needle.onBackgroundThread()
                .execute {

                    try {

                        val file =
                            File(
                                (imageView.context as Activity).cacheDir!!,
                                pdfFile.generateIdentifier()
                            )

                        // An existing thumbnail is reused without rendering; its name depends only
                        // on the path.
                        if (!file.exists()) {

                            generatePdfThumb(pdfFile, file, imageView.context)
                        }

                        // Checked again because generatePdfThumb catches its own rendering errors
                        // and may leave no output file.
                        if (file.exists()) {

                            (imageView.context as Activity).runOnUiThread {

                                Picasso.with(imageView.context)
                                    .load(file)
                                    .resize(250, 350)
                                    .noFade()
                                    .into(imageView)
                            }
                        } else {

                            (imageView.context as Activity).runOnUiThread {

                                Picasso.with(imageView.context)
                                    .load(R.drawable.ic_image_preview_red_24dp)
                                    .into(imageView)
                            }
                        }
                    } catch (e: Exception) {

                        e.printStackTrace()
                    }
                }
        }
    } catch (e: Exception) {

        // Reached only when something throws on the calling thread before the background task
        // starts; the placeholder load is posted to the main thread.
        Needle.onMainThread()
            .execute {

                Picasso.with(imageView.context)
                    .load(R.drawable.ic_image_preview_red_24dp)
                    .into(imageView)
            }
    }
}

/**
 * Сгенерировать миниатюру пдф
 */
@Throws(FileNotFoundException::class)
fun generatePdfThumb(pdfFile: File, outputFile: File, context: Context) {
    val pdfiumCore = PdfiumCore(context)
    // The descriptor is opened outside the try, so a missing PDF throws FileNotFoundException to
    // the caller.
    val fileDescriptor = ParcelFileDescriptor.open(
        pdfFile,
        ParcelFileDescriptor.MODE_READ_ONLY
    )
    try {

        val pdfDocument = pdfiumCore.newDocument(fileDescriptor)
        try {

            // Only the first page is opened and rendered.
            pdfiumCore.openPage(pdfDocument, 0)

            // Page sizes in points are used directly as pixel sizes, so an A4 page of 595x842
            // points gives a 595x842 bitmap.
            val width = pdfiumCore.getPageWidthPoint(pdfDocument, 0)
            val height = pdfiumCore.getPageHeightPoint(pdfDocument, 0)

            // RGB_565 takes 2 bytes per pixel, so 595x842 needs about 1 MB.
            val bitmap =
                Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)

            pdfiumCore.renderPageBitmap(
                pdfDocument,
                bitmap,
                0,
                0,
                0,
                width,
                height
            )

            // JPEG quality 30 keeps the cached thumbnail small; use closes the stream even if
            // compress throws.
            FileOutputStream(outputFile)
                .use { out ->

                    bitmap.compress(Bitmap.CompressFormat.JPEG, 30, out)
                }
        } finally {
            // The document is closed whether or not rendering and writing succeed.
            pdfiumCore.closeDocument(pdfDocument)
        }
    } catch (e: Exception) {
        fileDescriptor.close()
    }
}
