/*
 * View visibility shortcuts; hide keeps layout space, gone removes it.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.view.View

fun View.show() {
    visibility = View.VISIBLE
}

fun View.hide() {
    visibility = View.INVISIBLE
}

fun View.gone() {
    visibility = View.GONE
}
