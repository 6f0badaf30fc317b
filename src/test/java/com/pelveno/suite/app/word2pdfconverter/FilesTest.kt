/*
 * Robolectric tests of the main screen's three tabs (Word files, recent converted PDFs and the PDF
 * library), plus the PDF actions dialog and the preview thumbnails. Helpers create files under
 * external storage, launch MainActivity with storage permissions, wait for a tab's fragment to
 * have a view, and read the names of the items that are laid out. Several tests work around state
 * that lasts the whole process, such as the Backend and Paper's store, by clearing it or by typing
 * a query.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.content.Intent
import android.os.Build
import android.os.Environment
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.pelveno.suite.app.word2pdfconverter.backend.RecentlyConvertedPdfServiceLocal
import com.pelveno.suite.app.word2pdfconverter.dialog.PdfFileActionsDialog
import com.pelveno.suite.app.word2pdfconverter.extensions.generateIdentifier
import com.pelveno.suite.app.word2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.app.word2pdfconverter.fragment.PdfLibraryFragment
import com.pelveno.suite.app.word2pdfconverter.fragment.RecentFilesFragment
import com.pelveno.suite.app.word2pdfconverter.fragment.WordFilesFragment
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/** The three tabs, the PDF actions dialog and the previews. */
@RunWith(RobolectricTestRunner::class)
class FilesTest {
    private val storage = Environment.getExternalStorageDirectory()

    /**
     * Only the name and folder matter to these tests, so the content is one character.
     */
    private fun file(path: String) = File(storage, path).apply { parentFile!!.mkdirs(); writeText("x") }

    /**
     * A valid one-page PDF made with PDFBox, unlike file(), so a preview can render it.
     */
    private fun pdf(path: String) = File(storage, path).also { file ->
        file.parentFile!!.mkdirs()
        PDDocument().use { it.addPage(PDPage()); it.save(file) }
    }

    private fun main(): MainActivity {
        grant(*storagePermissions)
        return launch(MainActivity::class.java)
    }

    /**
     * Waits until a fragment of type T has its view, then returns its grid.
     */
    private inline fun <reified T : Fragment> list(main: MainActivity): RecyclerView {
        waitUntil { main.supportFragmentManager.fragments.any { it is T && it.view != null } }
        return main.supportFragmentManager.fragments.first { it is T }.view!!.findViewById(R.id.recyclerView)
    }

    /**
     * settle lets pending work run first; only laid-out children are read, not every adapter item.
     */
    private fun names(list: RecyclerView): List<String> {
        settle()
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.name).text.toString() }
    }

    /**
     * Setting the text fires the search bar's watchers, as typing would.
     */
    private fun search(main: MainActivity, text: String) = main.findViewById<EditText>(R.id.query).setText(text)

    @Test
    fun wordFilesAreFoundFilteredAndConvertedByATap() {
        file("Docs/letter.docx")
        file("Docs/Old/memo.doc")
        file("Docs/.hidden/secret.docx")
        file("Android/data/app/cache.docx")
        file("WhatsApp/Media/WhatsApp Images/photo.doc")
        file("Docs/notes.txt")
        val main = main()
        val list = list<WordFilesFragment>(main)
        search(main, "e")
        waitUntil { names(list).contains("memo.doc") && names(list).contains("letter.docx") }
        // None of these folders or the .txt file may be listed, though some of their names contain
        // e.
        assertFalse(names(list).any { it in listOf("secret.docx", "cache.docx", "photo.doc", "notes.txt") })
        search(main, "mem")
        waitUntil { names(list) == listOf("memo.doc") }

        // With nothing selected a tap converts, so the full path of the one file is sent.
        item(list, "memo.doc")!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ConversionActivity::class.java.name, intent.component!!.className)
        assertEquals(arrayListOf(File(storage, "Docs/Old/memo.doc")), intent.getSerializableExtra(ConversionActivity.ARG_FILES))

        // No subscription is faked here, so the long press opens the premium dialog and the
        // selection is undone.
        val before = premiumDialogs(main)
        item(list, "memo.doc")!!.performLongClick()
        waitUntil { premiumDialogs(main) == before + 1 }
        assertEquals(View.GONE, main.findViewById<View>(R.id.convertSelected).visibility)
    }

    @Test
    fun recentFilesListTheConvertedPdfs() {
        val converted = pdf("Docs/letter.docx.pdf")
        pdf("Docs/other.pdf")
        // Paper's store, like the Backend, lasts the whole process, so earlier tests' conversions are cleared first
        Paper.book().delete("allPdfFilesKey")
        Backend.sharedInstance.registerPdfFile(converted)
        val main = main()
        // Tab 1 holds the recent files; other.pdf was never registered, so it is not expected.
        main.findViewById<ViewPager>(R.id.container).currentItem = 1
        val list = list<RecentFilesFragment>(main)
        waitUntil { names(list) == listOf("letter.docx.pdf") }
    }

    @Test
    fun aConversionBeforeTheFirstSearchKeepsTheStoredRecentFiles() {
        val earlier = pdf("Docs/earlier.docx.pdf")
        val now = pdf("Docs/now.docx.pdf")
        // The stored set stands for conversions from an earlier run of the app.
        Paper.book().write("allPdfFilesKey", hashSetOf(PdfFile(earlier)))
        // the service as a new process starts it
        val service = RecentlyConvertedPdfServiceLocal()
        // Registering before any search must not replace what Paper already holds.
        service.registerPdfFile(now)
        var found = emptyList<File>()
        service.searchRecentConvertedPdfFiles("", {}, {}, { result -> found = result.map { it.file } })
        waitUntil { found.isNotEmpty() }
        assertEquals(setOf(earlier, now), found.toSet())
    }

    @Test
    fun pdfLibraryFindsPdfsAndTheActionsDialogHandsThemOn() {
        pdf("Books/manual.pdf")
        pdf("Docs/Deep/invoice.pdf")
        file("Docs/invoice.docx")
        val main = main()
        // Tab 2 holds the PDF library.
        main.findViewById<ViewPager>(R.id.container).currentItem = 2
        val list = list<PdfLibraryFragment>(main)
        // the library's cache, kept by the app's Backend for the whole process, may hold earlier tests' PDFs
        // only: a typed query scans the storage again ("n" is in both PDFs' names and in invoice.docx)
        search(main, "n")
        waitUntil { names(list).containsAll(listOf("invoice.pdf", "manual.pdf")) }
        // The library lists PDFs only, from nested folders too.
        assertFalse(names(list).contains("invoice.docx"))

        item(list, "invoice.pdf")!!.performClick()
        // A tap opens the PdfFileActionsDialog as a fragment.
        waitUntil { main.supportFragmentManager.fragments.any { it is PdfFileActionsDialog } }
        val dialog = (main.supportFragmentManager.fragments.first { it is PdfFileActionsDialog } as PdfFileActionsDialog).dialog!!
        dialog.findViewById<View>(R.id.open).performClick()
        val open = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        // Open uses the file provider authority, so a content Uri reaches the viewer.
        assertEquals(app.getString(R.string.file_provider_authority), open.data!!.authority)
        // Android 7 refuses file Uris too
        val sdk = Build.VERSION.SDK_INT
        // SDK_INT is set by reflection and put back in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            dialog.findViewById<View>(R.id.open).performClick()
            assertEquals("content", shadowOf(main).nextStartedActivity.data?.scheme)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
        dialog.findViewById<View>(R.id.share).performClick()
        // Share is wrapped in a chooser holding a single ACTION_SEND.
        val share = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        dialog.findViewById<View>(R.id.compressPdf).performClick()
        val store = shadowOf(main).nextStartedActivity
        // Compress sends the user to the store page of the package named in resources.
        assertEquals("market://details?id=" + app.getString(R.string.pdf_suite_package_id), store.data.toString())

        search(main, "nothing matches this")
        // An empty result shows the no-results view and leaves no items.
        waitUntil { main.supportFragmentManager.fragments.first { it is PdfLibraryFragment }.view!!.findViewById<View>(R.id.noResults).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), names(list))
    }

    @Test
    fun aNewSearchDropsTheOldItemsBeforeItsResults() {
        (1..30).forEach { Backend.sharedInstance.registerPdfFile(pdf("Many/file$it.pdf")) }
        // Thirty PDFs give the list enough items to scroll.
        val main = main()
        val pager = main.findViewById<ViewPager>(R.id.container)
        // Runs the same check on the recent tab and the library tab.
        for ((tab, type) in listOf(1 to RecentFilesFragment::class.java, 2 to PdfLibraryFragment::class.java)) {
            pager.currentItem = tab
            waitUntil { main.supportFragmentManager.fragments.any { type.isInstance(it) && it.view != null } }
            val fragment = main.supportFragmentManager.fragments.first { type.isInstance(it) }
            val list = fragment.view!!.findViewById<RecyclerView>(R.id.recyclerView)
            search(main, "file")
            // Waits until all 30 are in the adapter and some are laid out.
            waitUntil { list.adapter!!.itemCount >= 30 && names(list).isNotEmpty() }
            // the user scrolls when only a new search's start has reached the screen
            type.getDeclaredMethod("handleSearchStart", View::class.java).apply { isAccessible = true }.invoke(fragment, fragment.view)
            list.scrollBy(0, 1000)
            // No child after scrolling means the items were dropped at the search's start, not
            // left for its results to replace.
            assertEquals(0, list.childCount)
        }
    }

    @Test
    fun eachTabKeepsOneSearchBarWatcherWhenItsViewIsMadeAgain() {
        val main = main()
        val query = main.findViewById<EditText>(R.id.query)
        // Counts the watchers in TextView's private mListeners field.
        fun watchers() = (TextView::class.java.getDeclaredField("mListeners").apply { isAccessible = true }.get(query) as List<*>).size
        // With tab 1 current, ViewPager's default of one page on each side keeps all three tabs
        // created.
        main.findViewById<ViewPager>(R.id.container).currentItem = 1
        settle()
        val before = watchers()
        main.supportFragmentManager.fragments.filter { it is WordFilesFragment || it is RecentFilesFragment || it is PdfLibraryFragment }.forEach {
            // Detaching and attaching destroys and recreates each tab's view, running
            // onDestroyView and onCreateView.
            main.supportFragmentManager.beginTransaction().detach(it).commitNow()
            main.supportFragmentManager.beginTransaction().attach(it).commitNow()
        }
        // An equal count means each old watcher was removed when its view went away.
        assertEquals(before, watchers())
    }

    @Test
    fun previewIsAThumbnailOrTheRedPlaceholder() {
        val good = pdf("Docs/good.pdf")
        // A text file with a .pdf name cannot be rendered.
        val broken = file("Docs/broken.pdf")
        val main = main()
        val goodView = ImageView(main)
        val brokenView = ImageView(main)
        goodView.showPdfPreview(good)
        brokenView.showPdfPreview(broken)
        waitUntil { goodView.drawable != null && brokenView.drawable != null }
        // A rendered thumbnail is cached under a name that generateIdentifier makes from the PDF's
        // absolute path.
        assertTrue(File(main.cacheDir, good.absolutePath.generateIdentifier()).length() > 0)
        assertFalse(File(main.cacheDir, broken.absolutePath.generateIdentifier()).exists())
        // A failed preview stores no cache file and shows the red placeholder.
        assertEquals(R.drawable.ic_image_preview_red_24dp, shadowOf(brokenView.drawable).createdFromResId)
    }
}
