/*
 * Robolectric tests that convert real .doc and .docx files through a local ConversionServer, then
 * check the PDFs' text, the recent list, the done screen's open and share intents, the error
 * messages on the cards, the progress share, and the open-with route from SplashFromFileActivity.
 * Each test instance starts its own server and stops it afterwards, and a subscription purchase is
 * faked before each test.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.viewpager.widget.ViewPager
import cn.pedant.SweetAlert.SweetAlertDialog
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelveno.suite.app.word2pdfconverter.extensions.percentRelativeTo
import com.pelveno.suite.word2pdfconverter.backend.Backend
import conversionserver.ConversionServer
import org.apache.pdfbox.Loader
import org.apache.pdfbox.text.PDFTextStripper
import org.apache.poi.xwpf.usermodel.XWPFDocument
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Conversion through the server replacement, the done screen, and "open with". */
@RunWith(RobolectricTestRunner::class)
class ConversionTest {
    private val server = ConversionServer().start().useForApp()
    /**
     * All test documents go into a Docs folder on external storage.
     */
    private val docs = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }

    @Before
    fun premiumWithoutWait() {
        // a premium user has no 20 s wait per file
        BillingClient.purchaseForTest(Purchase(app.getString(R.string.subscription_sku)))
        Backend.sharedInstance.workDir.mkdirs()
    }

    @After
    fun stopServer() = server.stop()

    /**
     * Writes a real Word document with one paragraph of the given text, using Apache POI.
     */
    private fun docx(name: String, text: String) = File(docs, name).also { file ->
        XWPFDocument().use { doc -> doc.createParagraph().createRun().setText(text); file.outputStream().use { doc.write(it) } }
    }

    private fun convert(vararg files: File): ConversionActivity {
        val intent = Intent(app, ConversionActivity::class.java).putExtra(ConversionActivity.ARG_FILES, arrayListOf(*files))
        // The dialog shown before launching is remembered so an older SweetAlertDialog is not
        // mistaken for this run's done dialog.
        val before = ShadowDialog.getLatestDialog()
        val activity = launch(ConversionActivity::class.java, intent)
        // waitUntil polls until the done dialog appears, which is after every file has run.
        waitUntil { ShadowDialog.getLatestDialog().let { it is SweetAlertDialog && it !== before } }
        return activity
    }

    /**
     * cardFileMap holds only files under the upload limit, so this is for files that were sent.
     */
    private fun status(activity: ConversionActivity, file: File) =
        activity.cardFileMap[file]!!.findViewById<TextView>(R.id.statusMessage).text.toString()

    @Test
    fun convertsDocAndDocxIntoTheDoneScreen() {
        val docx = docx("letter.docx", "Hello from a docx file")
        val doc = File(docs, "memo.doc").apply { writeBytes(File("src/test/resources/sample.doc").readBytes()) }
        val activity = convert(docx, doc)

        // The PDF name is the whole source name plus .pdf, written next to the source.
        val pdfs = listOf(File(docs, "letter.docx.pdf"), File(docs, "memo.doc.pdf"))
        val texts = pdfs.map { pdf -> Loader.loadPDF(pdf).use { PDFTextStripper().getText(it) } }
        assertTrue(texts[0].contains("Hello from a docx file"))
        assertTrue(texts[1].contains("Hello from a doc file"))
        var recent = emptyList<File>()
        // The last callback gets the results; waitUntil below polls until they come.
        Backend.sharedInstance.searchRecentConvertedPdfFiles("", {}, {}, { found -> recent = found.map { it.file } })
        waitUntil { recent.isNotEmpty() }
        assertEquals(pdfs.toSet(), recent.toSet())

        val dialog = ShadowDialog.getLatestDialog() as SweetAlertDialog
        // Confirming should finish this activity and start the done screen, whose intent is
        // launched by hand below.
        dialog.findViewById<Button>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        assertTrue(activity.isFinishing)
        val doneIntent = shadowOf(activity).nextStartedActivity
        val done = launch(ConversionDoneActivity::class.java, doneIntent)
        // One page per converted file.
        assertEquals(2, done.findViewById<ViewPager>(R.id.container).adapter!!.count)

        waitUntil { done.findViewById<android.view.View>(R.id.open) != null }
        done.findViewById<Button>(R.id.open).performClick()
        val open = shadowOf(done).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // The PDF is opened as a content Uri through the app's file provider authority, not as a
        // file Uri.
        assertEquals("content", open.data!!.scheme)
        assertEquals(app.getString(R.string.file_provider_authority), open.data!!.authority)

        done.findViewById<Button>(R.id.shareButton).performClick()
        // Sharing goes through a chooser whose inner intent carries both PDFs.
        val share = shadowOf(done).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.action)
        assertEquals(2, share.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.size)
    }

    @Test
    fun cardsTellServerAndConnectionErrors() {
        val corrupt = File(docs, "broken.docx").apply { writeText("not a Word document") }
        // A file that is not a Word document makes the server fail, and the card says so.
        assertEquals(app.getString(R.string.server_error), status(convert(corrupt), corrupt))

        // Pointing the app at a path the server does not serve also ends in the server error
        // message.
        System.setProperty("conversion.server.url", server.url.replace("convert_to_pdf", "missing"))
        val notFound = docx("notfound.docx", "text")
        assertEquals(app.getString(R.string.server_error), status(convert(notFound), notFound))

        // A connection here fails, and the card shows the internet connection message.
        System.setProperty("conversion.server.url", "http://127.0.0.1:1/conversion/convert_to_pdf")
        val unreachable = docx("unreachable.docx", "text")
        assertEquals(app.getString(R.string.internet_connection), status(convert(unreachable), unreachable))
    }

    @Test
    fun progressIsTheShareOfTheTotal() {
        // Each index is a share of 4: 1 of 4 is 25, 3 of 4 is 75.
        assertEquals(listOf(0f, 25f, 50f, 75f), (0..3).map { it.percentRelativeTo(4) })
    }

    @Test
    fun openWithAsksAndConvertsTheDocument() {
        grant(*storagePermissions)
        val docx = docx("attachment.docx", "From another app")
        val intent = Intent(Intent.ACTION_VIEW, Uri.fromFile(docx))
        val splash = launch(SplashFromFileActivity::class.java, intent)
        // The splash asks first; its positive button starts the conversion.
        waitUntil { ShadowDialog.getLatestDialog() is AlertDialog }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { splash.isFinishing }
        val conversion = shadowOf(splash).nextStartedActivity
        assertEquals(ConversionActivity::class.java.name, conversion.component!!.className)
        // A file Uri is passed on as the same File.
        assertEquals(arrayListOf(docx), conversion.getSerializableExtra(ConversionActivity.ARG_FILES))

        // a document that can't be read leads to the main screen
        val unreadable = launch(SplashFromFileActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("content://mail.example/attachment/1")))
        waitUntil { unreadable.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(unreadable).nextStartedActivity.component!!.className)
    }
}
