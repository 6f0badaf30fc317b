/*
 * Looks up a file path for a content URI by reading the MediaStore DATA column of the first row
 * the content resolver returns.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

/**
 * Получить полный путь файла по URI
 */
fun Uri.getRealPath(context: Context): String? {
    var cursor: Cursor? = null
    // Any failure yields null, including a null cursor, a missing column or an empty result where
    // getString is called off any row; finally closes the cursor either way.
    return try {
        val proj: Array<String> = arrayOf(MediaStore.Images.Media.DATA)
        cursor = context.contentResolver.query(this, proj, null, null, null)
        val columnIndex = cursor!!.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
        cursor.moveToFirst()
        cursor.getString(columnIndex)
    } catch (e: Exception) {
        null
    } finally {
        if (cursor != null) {
            cursor.close()
        }
    }
}
