/*
 * Looks up the MediaStore DATA column for a content Uri to get a filesystem path.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.MediaStore

fun Uri.getRealPath(context: Context): String? {
    var cursor: Cursor? = null
    try {
        val columnName = MediaStore.Images.Media.DATA
        val proj = Array(1) {columnName}
        // similar to SQL:
        // SELECT projection_1, projection_2, ... FROM uri WHERE selection ORDER BY sort_order
        cursor = context.contentResolver.query(this, proj, null, null, null)!!
        val columnIndex = cursor.getColumnIndexOrThrow(columnName)
        cursor.moveToFirst()
        // Any failure, including a null cursor, a missing column or an empty result, returns null;
        // the cursor is closed either way.
        return cursor.getString(columnIndex)
    } catch (e: Exception) {
        return null
    } finally {
        cursor?.close()
    }
}
