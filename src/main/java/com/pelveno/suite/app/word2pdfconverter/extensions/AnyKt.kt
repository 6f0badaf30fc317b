/*
 * Wraps Needle's main and background executors and adds a blocking sleep, a connectivity check and
 * exception swallowing.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import needle.Needle

/**
 * Just to normalise the threading api.
 */
fun Any.ui(task: () -> Unit) {
    // Unlike Activity.ui, this posts with no finishing check.
    Needle.onMainThread().execute {
        task()
    }
}


fun Any.background(task: () -> Unit) {
    Needle.onBackgroundThread().execute {
        task()
    }
}

fun Any.waitFor(milliseconds: Long) {
    Thread.sleep(milliseconds)
}

fun Any.isNetworkAvailable(context: Context): Boolean {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    // False when there is no active network.
    return activeNetwork?.isConnected == true
}

fun Any.quiet(it: () -> Unit) {
    // Catches Exception only, so Errors still propagate.
    try {
        it()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}
