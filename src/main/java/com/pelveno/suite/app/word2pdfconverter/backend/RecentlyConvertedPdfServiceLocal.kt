/*
 * Keeps a set of converted PDF entries stored in Paper under one key, and searches it by file
 * name. registerPdfFile reads the stored set, adds the new entry, replaces allPdfFiles with it and
 * writes it back. searchRecentConvertedPdfFiles loads the stored set only when the in-memory set
 * is empty. It then filters on a background thread and delivers the results on the main thread.
 */
package com.pelveno.suite.app.word2pdfconverter.backend

import com.pelveno.suite.word2pdfconverter.backend.PdfFile

import io.paperdb.Paper

import java.io.File
import java.util.concurrent.CopyOnWriteArrayList

import needle.Needle

class RecentlyConvertedPdfServiceLocal {

    private val allPdfFilesKey = "allPdfFilesKey"
    var allPdfFiles: HashSet<PdfFile> = hashSetOf()

    fun searchRecentConvertedPdfFiles(query: String, onStart: () -> Unit, onComplete: () -> Unit, onResult: (List<PdfFile>) -> Unit) {
        Needle.onMainThread().execute {
            onStart()
        }

        Needle.onBackgroundThread().execute {
            if (allPdfFiles.isEmpty()) {
                try {
                    allPdfFiles = Paper.book().read(allPdfFilesKey, hashSetOf<PdfFile>())!!
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val matches = ArrayList<File>()
            // Iterates a copy of the set taken at this point, not the live set.
            CopyOnWriteArrayList(allPdfFiles).forEach {
                // The match ignores case and looks for a substring, so an empty query matches
                // every entry.
                if (it.file.name.contains(query, true)) {
                    matches += (it.file)
                }
            }

            Needle.onMainThread().execute {
                // Each result is rebuilt as a new PdfFile that holds only the file.
                onResult(matches.map { PdfFile(file = it) })
                onComplete()
            }
        }
    }

    fun registerPdfFile(file: File) {
        try {
            // The stored set gains the entry and becomes allPdfFiles, so the in-memory set holds
            // every stored entry even before the first search.
            val registeredPdfFiles = Paper.book().read(allPdfFilesKey, hashSetOf<PdfFile>())!!
            registeredPdfFiles.add(PdfFile(file))

            allPdfFiles = registeredPdfFiles
            Paper.book().write(allPdfFilesKey, registeredPdfFiles)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

}
