/*
 * Finds PDF files under a root directory whose names contain a query. It keeps every match found
 * so far in an in-memory set, which it persists with Paper. searchPdfFiles first loads the
 * persisted set. If the task accepts whole cached results and the set is non-empty, it returns all
 * of it at once. Otherwise it asks any running search to stop, takes a plain boolean lock, and
 * walks the tree recursively through searchFile. That walk reports cached matches first and then
 * each directory's matches as they are found. Completion releases the lock and writes the set back
 * on a background thread. The lock and the stop flag are plain fields shared by every call.
 */
package com.pelveno.suite.app.word2pdfconverter.backend

import android.util.Log
import com.pelveno.suite.app.word2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.extensions.isPdf
import com.pelveno.suite.app.word2pdfconverter.extensions.quiet
import com.pelveno.suite.app.word2pdfconverter.extensions.waitFor
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.PdfFile
import io.paperdb.Paper
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import needle.Needle

class PdfLibraryServiceLocal {

    /**
     * searchFile checks this flag on every call; while it is true, each recursion level returns at
     * once, which cuts the walk short.
     */
    var stopSearchingRequested = false
    private val allPdfFilesKey = "allPdfLibraryFilesKey"
    private var searching = false
    /**
     * Matches are added to this set but never removed by this class; it is only replaced wholesale
     * when loadDatabaseCache finds it empty.
     */
    private var allPdfFiles = HashSet<PdfFile>()

    fun searchPdfFiles(task: PdfFilesSearchTask) {
        val query = task.query
        val onStart = task.onStart
        val onComplete = task.onComplete
        val onResult = task.onResult
        val acceptWholeCachedResults = task.acceptWholeCachedResults
        val root = task.root

        onStart()

        loadDatabaseCache()

        if (acceptWholeCachedResults && allPdfFiles.isNotEmpty()) {
            onResult(ArrayList(allPdfFiles))
            onComplete()
            releaseSearchLock()
        }
        else {
            if (anotherSearchIsRunning())
                waitForAnotherSearchToBeCompleted()

            acquireSearchLock()
            val newTask = PdfFilesSearchTask()
            newTask.query = query
            newTask.onStart = onStart
            newTask.root = root
            // Each batch is added to the shared set before it is forwarded to the caller, so the
            // set holds everything any walk has reported.
            newTask.onResult = {
                allPdfFiles.addAll(it)
                onResult(it)
            }
            // The lock is cleared before onComplete runs, so a search started from that callback
            // does not wait. The cache write comes last so it includes every batch.
            newTask.onComplete = {
                releaseSearchLock()
                onComplete()
                updateDatabaseCache()
            }
            searchFile(newTask, 0)
        }
    }

    /**
     * Persist allPdfFiles on a background thread
     */
    private fun updateDatabaseCache() {
        quiet {
            // The set is copied on the calling thread, so the background write persists a snapshot
            // and later additions do not affect it.
            val pdfFiles = HashSet(allPdfFiles)
            Needle.onBackgroundThread().execute {
                Paper.book().write(allPdfFilesKey, pdfFiles)
            }
        }
    }

    private fun releaseSearchLock() {
        searching = false
    }

    private fun acquireSearchLock() {
        searching = true
    }

    private fun requireSearchLockRelease() {
        stopSearchingRequested = true
        Log.i(Backend::class.java.simpleName, "Stop search requested")
    }

    private fun searchLockReleaseRequested(): Boolean {
        return stopSearchingRequested
    }

    private fun cancelRequireSearchLockRelease() {
        stopSearchingRequested = false
    }

    private fun waitForAnotherSearchToBeCompleted() {
        requireSearchLockRelease()

        var tries = 0
        // This makes at most 50 polls with waitFor(100) between them; afterwards the lock is
        // released whether or not the other search has ended.
        while (anotherSearchIsRunning() && tries < 50) {
            waitFor(100)
            tries++
        }

        // The stop flag must be cleared here, or the new search's own first searchFile call would
        // return immediately.
        cancelRequireSearchLockRelease()
        releaseSearchLock()
    }

    private fun anotherSearchIsRunning(): Boolean {
        return searching
    }

    private fun loadDatabaseCache() {
        // The disk is only read while the in-memory set is empty; a failed or missing read leaves
        // an empty set.
        if (allPdfFiles.isNotEmpty())
            return

        try {
            allPdfFiles = Paper.book().read(allPdfFilesKey, HashSet())!!
        } catch (ex: Exception) {
            allPdfFiles = HashSet()
        }
    }

    private fun searchFile(task: PdfFilesSearchTask, recursionLevel: Int) {
        val query = task.query
        val root = task.root
        val onResult = task.onResult
        val onComplete = task.onComplete

        if (searchLockReleaseRequested())
            return

        val topLevel = recursionLevel == 0

        // Only the top-level call reports cached matches and calls onComplete. Recursive calls get
        // tasks with recursionLevel > 0, so onComplete fires once, after the whole tree has been
        // walked.
        if (topLevel) {
            val cachedResults = readPdfFilesFromDatabaseCache(query)
            if (cachedResults.isNotEmpty())
                onResult(cachedResults)
        }

        Log.i(Backend::class.java.simpleName, root.toString())
        // listFiles returns null for a non-directory or an unreadable one, and that case is
        // treated as an empty folder.
        val files = root.listFiles() ?: arrayOf()

        val directories = ArrayList<File>()
        val foundFiles = ArrayList<PdfFile>()
        for (file in files) {
            if (file.isHidden)
                continue

            // These path exclusions compare case-insensitively and skip both files and whole
            // subtrees.
            if (file.absolutePath.contains("/Android/data/", true))
                continue

            if (file.absolutePath.contains("/WhatsApp/Media/WhatsApp Voice Notes/", true))
                continue

            if (file.absolutePath.contains("/WhatsApp/Media/WhatsApp Audio/", true))
                continue

            if (file.absolutePath.contains("/WhatsApp/Media/WhatsApp Animated Gifs/", true))
                continue

            if (file.absolutePath.contains("/WhatsApp/Media/WhatsApp Video/", true))
                continue

            if (file.absolutePath.contains("/WhatsApp/Media/WhatsApp Images/", true))
                continue

            if (file.isDirectory)
                directories.add(file)
            else if (file.isPdf()) {
                // The query matches the file name case-insensitively; for example, "inv" matches
                // "Invoice.pdf".
                if (file.name.contains(query, true))
                    foundFiles.add(PdfFile(file))
            }
        }
        // onResult is called for every directory visited, even when its list of matches is empty.
        onResult(foundFiles)

        for (directory in directories) {
            val newTask = PdfFilesSearchTask()
            newTask.query = task.query
            newTask.root = directory
            newTask.onComplete = task.onComplete
            newTask.onResult = task.onResult
            searchFile(newTask, recursionLevel + 1)
        }

        if (topLevel)
            onComplete()
    }

    private fun readPdfFilesFromDatabaseCache(query: String): List<PdfFile> {
        Log.i(Backend::class.java.simpleName, "Reading cache...")
        val result = ArrayList<PdfFile>()
        // The loop iterates over a copy of the set rather than the live set.
        for (file in CopyOnWriteArrayList(allPdfFiles)) {
            val filename = file.file.name
            if (filename.contains(query, true)) {
                result.add(file)
            }
        }
        return result
    }

}
