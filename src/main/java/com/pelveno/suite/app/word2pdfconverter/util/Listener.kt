/*
 * A one-method callback whose value may be null.
 */
package com.pelveno.suite.app.word2pdfconverter.util

interface Listener<T> {
    fun handle(value: T?)
}
