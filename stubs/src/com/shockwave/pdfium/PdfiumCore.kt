/*
 * Stand-in for PdfiumCore (com.shockwave.pdfium), whose native renderer loads only on a device:
 * the calls the app makes, handed on to Apache PDFBox, which opens the PDF, gives the page size in
 * points and draws the page into the Bitmap.
 */
package com.shockwave.pdfium

import android.content.Context
import android.graphics.Bitmap
import android.os.ParcelFileDescriptor
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.rendering.PDFRenderer
import kotlin.math.min
import kotlin.math.roundToInt

class PdfDocument internal constructor(internal val document: PDDocument)

class PdfiumCore(context: Context) {

    fun newDocument(fd: ParcelFileDescriptor) =
        PdfDocument(Loader.loadPDF(ParcelFileDescriptor.AutoCloseInputStream(fd).use { it.readBytes() }))

    fun openPage(doc: PdfDocument, pageIndex: Int): Long {
        doc.document.getPage(pageIndex)
        return pageIndex.toLong()
    }

    fun getPageWidthPoint(doc: PdfDocument, index: Int) = doc.document.getPage(index).cropBox.width.roundToInt()

    fun getPageHeightPoint(doc: PdfDocument, index: Int) = doc.document.getPage(index).cropBox.height.roundToInt()

    fun renderPageBitmap(doc: PdfDocument, bitmap: Bitmap, pageIndex: Int, startX: Int, startY: Int, drawSizeX: Int, drawSizeY: Int) {
        val box = doc.document.getPage(pageIndex).cropBox
        val scale = min(drawSizeX / box.width, drawSizeY / box.height)
        val image = PDFRenderer(doc.document).renderImage(pageIndex, scale)
        val width = min(image.width, bitmap.width - startX)
        val height = min(image.height, bitmap.height - startY)
        val pixels = image.getRGB(0, 0, width, height, null, 0, width)
        bitmap.setPixels(pixels, 0, width, startX, startY, width, height)
    }

    fun closeDocument(doc: PdfDocument) {
        doc.document.close()
    }
}
