/*
 * Backend is a process-wide singleton that fronts local Word and PDF search, the recently
 * converted PDF list, subscription checks and file conversion. Word and PDF searches run inside
 * background and go through proxy tasks whose callbacks hop back through ui, so callers get their
 * callbacks on the UI thread. convert builds one proxy ConversionTask per file map entry and runs
 * them one after another into workDir, reporting overall progress. Each completed file is
 * registered as a recent PDF and added to a shared result list, which is handed to the caller once
 * the loop ends.
 */
package com.pelveno.suite.word2pdfconverter.backend

import android.app.Activity
import android.content.Context
import android.os.Environment

import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.backend.PdfLibraryServiceLocal
import com.pelveno.suite.app.word2pdfconverter.backend.RecentlyConvertedPdfServiceLocal
import com.pelveno.suite.app.word2pdfconverter.backend.WordServiceLocal
import com.pelveno.suite.app.word2pdfconverter.backend.conversion.ConversionService
import com.pelveno.suite.app.word2pdfconverter.backend.conversion.ConversionTask
import com.pelveno.suite.app.word2pdfconverter.backend.conversion.MultipleConversionTask
import com.pelveno.suite.app.word2pdfconverter.backend.pdf.PdfFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.backend.subscription.SubscriptionService
import com.pelveno.suite.app.word2pdfconverter.backend.word.WordFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.extensions.background
import com.pelveno.suite.app.word2pdfconverter.extensions.percentRelativeTo
import com.pelveno.suite.app.word2pdfconverter.extensions.ui

import java.io.File

class Backend private constructor() {

    companion object {
        /**
         * Created eagerly with the companion, and the private constructor keeps this the only
         * instance.
         */
        val sharedInstance = Backend()
    }

    private val wordServiceLocal = WordServiceLocal()
    private val recentlyConvertedPdfServiceLocal = RecentlyConvertedPdfServiceLocal()
    private val pdfLibraryServiceLocal = PdfLibraryServiceLocal()
    private val subscriptionService = SubscriptionService()
    internal val conversionService = ConversionService()

    // Output directory handed to the conversion service.
    val workDir = File(Environment.getExternalStorageDirectory(), "word2pdf")

    /**
     * Runs once when the singleton is built, so the output directory is created before any
     * conversion writes into it.
     */
    init {
        if (!workDir.exists()) {
            workDir.mkdirs()
        }
    }

    fun init(context: Context) {
        subscriptionService.setup(context)
    }

    fun searchWordFiles(task: WordFilesSearchTask) {
        background {
            wordServiceLocal.searchWordFiles(createSearchWordFilesProxyTask(task))
        }
    }

    fun searchPdfFiles(task: PdfFilesSearchTask) {
        background {
            pdfLibraryServiceLocal.searchPdfFiles(createSearchPdfFilesProxyTask(task))
        }
    }

    /**
     * Copies the caller's query options but always searches from the external storage root,
     * whatever root the caller set; each callback is rewrapped in ui because the search itself
     * runs in background.
     */
    private fun createSearchWordFilesProxyTask(task: WordFilesSearchTask) = WordFilesSearchTask().apply {
        acceptWholeCachedResults = task.acceptWholeCachedResults
        query = task.query
        root = Environment.getExternalStorageDirectory()
        onStart = { ui { task.onStart() } }
        onResult = { ui { task.onResult(it) } }
        onComplete = { ui { task.onComplete() } }
    }

    private fun createSearchPdfFilesProxyTask(task: PdfFilesSearchTask) = PdfFilesSearchTask().apply {
        acceptWholeCachedResults = task.acceptWholeCachedResults
        query = task.query
        root = Environment.getExternalStorageDirectory()
        onStart = { ui { task.onStart() } }
        onResult = { ui { task.onResult(it) } }
        onComplete = { ui { task.onComplete() } }
    }

    /**
     * Unlike the other searches, this is not wrapped in background or ui, so threading is left to
     * the recently converted service.
     */
    fun searchRecentConvertedPdfFiles(query: String, onStart: () -> Unit, onComplete: () -> Unit, onResult: (List<PdfFile>) -> Unit) {
        recentlyConvertedPdfServiceLocal.searchRecentConvertedPdfFiles(query, onStart, onComplete, onResult)
    }

    fun convert(task: MultipleConversionTask) {

        background {

            val taskList = ArrayList<ConversionTask>()

            val context = task.context

            val resultList = ArrayList<File>()

            task.fileMap.forEach { entry ->
                taskList.add(createProxyForSingleConversionTask(resultList, entry, task))
            }

            // Progress is taken before each file starts, from the count of files already passed to
            // convertFile, so the last value sent here is below full completion.
            val total = taskList.size
            var current = 0
            taskList.forEach { conversionTask ->

                val progress = current.percentRelativeTo(total).toInt()
                ui {
                    task.onProgress(
                        context.getString(R.string.converting),
                        context.getString(R.string.converting_file, conversionTask.file.name),
                        progress
                    )
                }

                // Files are converted in map order, and the loop moves to the next file only once
                // this call returns.
                conversionService.convertFile(workDir, conversionTask)

                current++
            }

            // The list holds only files whose onComplete ran before this point; files that hit
            // server or network errors add nothing.
            ui { task.onComplete(resultList) }

        }

    }

    /**
     * Wraps one file map entry in a ConversionTask that forwards every callback to that entry's
     * controller on the UI thread.
     */
    private fun createProxyForSingleConversionTask(
        resultList: ArrayList<File>,
        entry: Map.Entry<File, MultipleConversionTask.ConversionTaskController>,
        task: MultipleConversionTask
    ): ConversionTask {

        return ConversionTask().apply {
            context = task.context
            file = entry.key
            // The premium flag is read when the task is built, so a later subscription change does
            // not affect it.
            premiumUser = isPremiumUser()
            onServerError = {
                ui {
                    entry.value.onServerError()
                }
            }
            onNetworkException = {
                ui {
                    entry.value.onNetworkException()
                }
            }
            onProgress = { title, description, percentage ->
                ui {
                    entry.value.onProgress(title, description, percentage)
                }
            }
            // Registration and the result list update happen on the callback's own thread. A final
            // 100 progress update is then sent before the controller's onComplete.
            onComplete = { finalFile ->

                registerPdfFile(finalFile)

                resultList.add(finalFile)

                ui {
                    entry.value.onProgress(
                        context.getString(R.string.converting),
                        context.getString(R.string.done),
                        100
                    )
                    entry.value.onComplete(finalFile)
                }
            }
        }

    }

    /**
     * Internal so other code in the module can add files to the recent list without going through
     * a conversion.
     */
    internal fun registerPdfFile(file: File) {
        recentlyConvertedPdfServiceLocal.registerPdfFile(file)
    }

    fun isPremiumUser() = subscriptionService.isPremiumUser()

    fun openSubscriptionPurchaseFlow(activity: Activity) {
        subscriptionService.openSubscriptionPurchaseFlow(activity)
    }
}
