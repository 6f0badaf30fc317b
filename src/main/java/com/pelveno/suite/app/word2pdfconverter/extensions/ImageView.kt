/*
 * Loads images into an ImageView with Picasso and shows a cached JPEG thumbnail of a PDF's first
 * page, rendering it with Pdfium when absent.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import android.widget.ImageView
import com.pelveno.suite.app.word2pdfconverter.R
import com.shockwave.pdfium.PdfiumCore
import com.squareup.picasso.Picasso
import java.io.File

fun ImageView.imageUrl(url: String) {
    Picasso.with(context).load(url).into(this)
}

fun ImageView.showPdfPreview(pdfFile: File) = background {
    quiet {
        val context = context
        // The cache file name comes from the PDF's absolute path, so one thumbnail is kept per
        // path.
        val imageFile = File(context.cacheDir!!, pdfFile.md5())
        if (!imageFile.exists()) {
            generatePdfThumb(pdfFile, imageFile, context)
        }
        // Checked again because rendering may fail without creating the file; then a placeholder
        // drawable is shown.
        if (imageFile.exists()) {
            ui {
                // Read on the ui block so layout sizes are used; an unmeasured view falls back to
                // 250x350.
                val w = width
                val h = height
                Picasso.with(context).load(imageFile).resize(
                    if (w <= 0) 250 else w,
                    if (h <= 0) 350 else h
                ).noFade().into(this)
            }
        } else {
            ui {
                Picasso.with(context).load(R.drawable.ic_image_preview_red_24dp).into(this)
            }
        }
    }
}

private fun ImageView.generatePdfThumb(pdfFile: File, outputFile: File, context: Context) = quiet {
    val pdfiumCore = PdfiumCore(context)
    val fileDescriptor = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY)
    // If opening the document fails, the descriptor is closed here, since the finally block below
    // only covers an opened document.
    val pdfDocument = try { pdfiumCore.newDocument(fileDescriptor) } catch (e: Exception) { fileDescriptor.close(); throw e }
    try {
        pdfiumCore.openPage(pdfDocument, 0)
        // Page size in points becomes the bitmap size in pixels, e.g. 595x842 points gives a
        // 595x842 bitmap.
        val width = pdfiumCore.getPageWidthPoint(pdfDocument, 0)
        val height = pdfiumCore.getPageHeightPoint(pdfDocument, 0)
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        pdfiumCore.renderPageBitmap(pdfDocument, bitmap, 0, 0, 0, width, height)
        outputFile.outputStream().use {
            // Quality 30 keeps the cached thumbnail small.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, it)
        }
    } finally {
        pdfiumCore.closeDocument(pdfDocument)
    }
}
