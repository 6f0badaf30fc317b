package com.pelveno.suite.app.word2pdfconverter.util

import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.provider.OpenableColumns
import com.pelveno.suite.app.word2pdfconverter.extensions.getRealPath
import com.pelveno.suite.word2pdfconverter.backend.Backend
import java.io.File

object IntentUtil {

    /**
     * The file that the intent's Uri names: a file Uri's path as it is; for a content Uri its real
     * path where that is a readable file, else the content copied into the backend's workDir under
     * the document's display name.
     */
    fun readFileFromGmailOpenWithIntent(context: Context, intent: Intent): File {
        val uri = intent.data!!
        if (uri.scheme == ContentResolver.SCHEME_FILE) {
            return File(uri.path!!)
        }

        val realPath = uri.getRealPath(context)
        if (realPath != null && File(realPath).canRead()) {
            return File(realPath)
        }

        val name = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)
            ?.use { if (it.moveToFirst()) it.getString(0) else null }
            ?: uri.lastPathSegment!!
        val file = File(Backend.sharedInstance.workDir.apply { mkdirs() }, File(name).name)
        context.contentResolver.openInputStream(uri)!!.use { CopyFile.sync(it, file.outputStream()) }
        return file
    }
}
