/*
 * Replacement for the conversion server, which can't be reached from here: a small HTTP server on
 * 127.0.0.1 that takes what the app's ConversionService sends (multipart/form-data, field "file", a
 * zip holding one .doc or .docx), reads the document's paragraphs with Apache POI, writes them as a
 * PDF with Apache PDFBox, and answers 200 with that PDF zipped, or 500 when the upload holds no
 * readable Word document. The start command and the tests run it and point the app at it through
 * the system property conversion.server.url.
 */
package conversionserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.poi.hwpf.HWPFDocument
import org.apache.poi.hwpf.extractor.WordExtractor
import org.apache.poi.xwpf.usermodel.XWPFDocument
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

class ConversionServer(port: Int = 0) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}/conversion/convert_to_pdf"

    init {
        server.createContext("/conversion/convert_to_pdf") { exchange ->
            val answer = try {
                200 to convert(exchange)
            } catch (e: Exception) {
                500 to (e.message ?: e.toString()).toByteArray()
            }
            exchange.sendResponseHeaders(answer.first, answer.second.size.toLong())
            exchange.responseBody.use { it.write(answer.second) }
        }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    /** Makes the app send its conversions here. */
    fun useForApp() = apply { System.setProperty("conversion.server.url", url) }

    private fun convert(exchange: HttpExchange): ByteArray {
        val boundary = exchange.requestHeaders.getFirst("Content-Type").substringAfter("boundary=")
        val body = exchange.requestBody.readBytes()
        val zip = ZipInputStream(ByteArrayInputStream(filePart(body, boundary)))
        val entry = zip.nextEntry ?: error("the upload holds no file")
        val pdf = toPdf(paragraphs(entry.name, zip.readBytes()))
        val out = ByteArrayOutputStream()
        ZipOutputStream(out).use {
            it.putNextEntry(ZipEntry(entry.name.substringAfterLast('/') + ".pdf"))
            it.write(pdf)
            it.closeEntry()
        }
        return out.toByteArray()
    }

    /** The content of the part named "file": after its headers' blank line, up to the next boundary. */
    private fun filePart(body: ByteArray, boundary: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.indexOf("name=\"file\"").also { require(it >= 0) { "no file field" } }
        val start = text.indexOf("\r\n\r\n", part) + 4
        val end = text.indexOf("\r\n--$boundary", start)
        return body.copyOfRange(start, end)
    }

    private fun paragraphs(name: String, document: ByteArray): List<String> = when {
        name.endsWith(".docx", true) -> XWPFDocument(ByteArrayInputStream(document)).use { doc -> doc.paragraphs.map { it.text } }
        name.endsWith(".doc", true) -> WordExtractor(HWPFDocument(ByteArrayInputStream(document))).use { it.paragraphText.map(String::trimEnd) }
        else -> error("$name is no Word document")
    }

    private fun toPdf(paragraphs: List<String>): ByteArray {
        val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
        val lines = paragraphs.flatMap { wrap(printable(font, it), 90) }
        PDDocument().use { pdf ->
            lines.chunked(50).ifEmpty { listOf(emptyList()) }.forEach { pageLines ->
                val page = PDPage()
                pdf.addPage(page)
                PDPageContentStream(pdf, page).use { content ->
                    content.beginText()
                    content.setFont(font, 11f)
                    content.setLeading(14f)
                    content.newLineAtOffset(50f, 740f)
                    pageLines.forEach { content.showText(it); content.newLine() }
                    content.endText()
                }
            }
            return ByteArrayOutputStream().also { pdf.save(it) }.toByteArray()
        }
    }

    /** Characters the font can't encode become '?'. */
    private fun printable(font: PDType1Font, text: String) = text.map { c ->
        try { font.encode(c.toString()); c } catch (e: Exception) { '?' }
    }.joinToString("")

    private fun wrap(text: String, width: Int): List<String> =
        if (text.length <= width) listOf(text) else listOf(text.take(width)) + wrap(text.drop(width), width)
}
