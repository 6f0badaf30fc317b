/*
 * Finds .doc and .docx files by walking a directory tree, with results cached in memory and stored
 * in Paper under one key. searchWordFiles loads the cache and may answer straight from it.
 * Otherwise it waits for any running search, sets the searching flag and walks from the task's
 * root through searchFile. searchFile reports cached name matches first, then each directory's
 * matches as it descends. On completion the flag is cleared and a copy of the cache is written
 * back in the background. Searches coordinate only through the searching and
 * stopSearchingRequested flags.
 */
package com.pelveno.suite.app.word2pdfconverter.backend

import android.util.Log

import com.pelveno.suite.app.word2pdfconverter.backend.word.WordFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.extensions.background
import com.pelveno.suite.app.word2pdfconverter.extensions.isDoc
import com.pelveno.suite.app.word2pdfconverter.extensions.isDocx
import com.pelveno.suite.app.word2pdfconverter.extensions.quiet
import com.pelveno.suite.app.word2pdfconverter.extensions.waitFor
import com.pelveno.suite.word2pdfconverter.backend.Backend
import com.pelveno.suite.word2pdfconverter.backend.WordFile

import io.paperdb.Paper

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

class WordServiceLocal {

    private var searching = false
    var stopSearchingRequested: Boolean = false
    private val allWordFilesKey = "allWordFilesKey"
    var allWordFiles: HashSet<WordFile> = hashSetOf()

    fun searchWordFiles(task: WordFilesSearchTask) {

        with(task){
            onStart()
            loadDatabaseCache()

            // With acceptWholeCachedResults set, a non-empty cache is returned in full, not
            // filtered by query, and no walk happens.
            if (acceptWholeCachedResults && allWordFiles.isNotEmpty()) {
                onResult(ArrayList(allWordFiles))
                onComplete()
                releaseSearchLock()
                return
            }

            //Wait for another search if it's running
            if (anotherSearchIsRunning()) {
                // Raises the stop request, which makes the running searchFile calls return early,
                // then polls until that search ends.
                waitForAnotherSearchToBeCompleted()
            }
            
            acquireSearchLock()

            val importTask = WordFilesSearchTask()
            importTask.query = query
            importTask.onStart = task.onStart
            importTask.root = task.root
            // Each batch of matches also goes into the in-memory cache, so later queries and the
            // cache write see it.
            importTask.onResult = {
                allWordFiles.addAll(it)
                onResult(it)
            }

            // Only the top-level searchFile call invokes this, after the whole tree is walked. It
            // clears the flag before the caller's onComplete and the cache write.
            importTask.onComplete = {
                releaseSearchLock()
                onComplete()
                updateDatabaseCache()
            }
            searchFile(importTask)
        }
    }

    private fun updateDatabaseCache() {
        // Copies the set so the background write doesn't iterate allWordFiles while later searches
        // add to it.
        val wordFiles = HashSet(allWordFiles)
        background {
            quiet {
                Paper.book().write(allWordFilesKey, wordFiles)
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

    private fun searchLockReleaseRequested() = stopSearchingRequested

    private fun cancelRequireSearchLockRelease() {
        stopSearchingRequested = false
    }

    private fun waitForAnotherSearchToBeCompleted() {
        requireSearchLockRelease()
        var waitingAttemptsCount = 0
        run {
            // Gives up after 50 calls to waitFor(100). It then clears both flags whether or not
            // the other search has stopped.
            while (anotherSearchIsRunning() && waitingAttemptsCount < 50) {
                waitFor(100)
                waitingAttemptsCount++
            }
        }
        cancelRequireSearchLockRelease()
        releaseSearchLock()
    }

    private fun anotherSearchIsRunning() = searching

    private fun loadDatabaseCache() {
        // Reads the stored set only when memory is empty. A failed read leaves the cache empty.
        if (allWordFiles.isNotEmpty()) {
            return
        }
        allWordFiles = try {
            Paper.book().read(allWordFilesKey, hashSetOf<WordFile>())!!
        } catch (e: Exception) {
            hashSetOf()
        }
    }

    private fun searchFile(task: WordFilesSearchTask, recursionLevel: Int = 0) {
        val query = task.query
        val root = task.root
        val onResult = task.onResult
        val onComplete = task.onComplete

        // Checked on entry at every level, so a stop request halts descent into further
        // directories. A directory listing already in progress still finishes.
        if (searchLockReleaseRequested()) {
            return
        }

        val topCall = recursionLevel == 0
        if (topCall) {
            // Only the top call reports cached name matches. These arrive before any walked
            // results, and the walk may report them again.
            val cachedResults = readWordFilesFromDatabaseCache(query)
            if (cachedResults.isNotEmpty()) onResult(cachedResults)
        }

        Log.i(Backend::class.java.simpleName, root.toString())
        // listFiles gives null for unreadable paths or non-directories, and those are treated as
        // empty.
        val files = root.listFiles() ?: emptyArray<File>()
        val directories = mutableListOf<File>()
        val matches = mutableListOf<WordFile>()

        for (file in files) {
            if (file.isHidden)
                continue
            val path = file.absolutePath
            // Skip app data and WhatsApp media folders
            if (path.contains("/Android/data/", true))
                continue
            if (path.contains("/WhatsApp/Media/WhatsApp Voice Notes/", true))
                continue
            if (path.contains("/WhatsApp/Media/WhatsApp Audio/", true))
                continue
            if (path.contains("/WhatsApp/Media/WhatsApp Animated Gifs/", true))
                continue
            if (path.contains("/WhatsApp/Media/WhatsApp Video/", true))
                continue
            if (path.contains("/WhatsApp/Media/WhatsApp Images/", true))
                continue
            if (file.isDirectory) {
                directories += file
            } else {
                when {
                    file.isDoc() || file.isDocx() -> {
                        if (file.name.contains(query, true))
                            matches += WordFile(file = file)
                    }

                }
            }
        }
        // Matches are reported per directory, before its subdirectories are searched, so results
        // stream depth-first. An empty list is still reported.
        onResult(matches)
        directories.forEach {
            // Child tasks carry the same callbacks but not onStart. onComplete is passed along,
            // but only the top call invokes it.
            val searchTask = WordFilesSearchTask()
            searchTask.query = task.query
            searchTask.root = it
            searchTask.onComplete = task.onComplete
            searchTask.onResult = task.onResult
            searchFile(searchTask, recursionLevel + 1)
        }
        if (topCall) {
            onComplete()
        }
    }

    private fun readWordFilesFromDatabaseCache(query: String): List<WordFile> {
        Log.i(Backend::class.java.simpleName, "Reading cache...")
        val result = ArrayList<WordFile>()
        // Filters a copy of the cache taken at this point, matching names without regard to case.
        CopyOnWriteArrayList(allWordFiles).forEach {
            if (it.file.name.contains(query, true)) {
                result += it
            }
        }
        return result
    }
}
