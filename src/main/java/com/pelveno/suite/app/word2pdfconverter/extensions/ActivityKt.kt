/*
 * Adds Activity helpers for threading, file copying, opening and sharing PDFs, store links, time
 * and chance checks, and premium status. Opening a PDF branches on API level: Nougat and later use
 * the companion app named by pdf_suite_package_id or a FileProvider content URI, older versions a
 * file URI in a chooser. Both open paths fall back alike: with no handling activity they open the
 * store page, and on any other exception the share sheet.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import androidx.core.content.FileProvider
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.util.CopyFile
import com.pelveno.suite.word2pdfconverter.backend.Backend
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.Calendar
import needle.Needle

/**
 * Extension methods for any object of subclass of Activity.
 */
val Activity.isNetworkUnavailable get() = !isNetworkAvailable(this)

/**
 * isFinishing is read when this is called, not when the task later runs, so a task posted just
 * before finishing still runs.
 */
fun Activity.ui(it: () -> Unit) {
    if (isFinishing) return

    Needle.onMainThread().execute {
        it()
    }
}

/**
 * Returns at once, and the copy runs on a background thread. Any Exception is printed and dropped,
 * so the caller gets no sign of failure or completion.
 */
fun Activity.copyFromStreamQuietAsync(source: InputStream, target: File) {
    background {
        quiet {
            FileOutputStream(target).use {
                CopyFile.sync(source, it)
            }
        }
    }
}

fun Activity.externalStorageDirectory(): File {
    return Environment.getExternalStorageDirectory()
}

fun Activity.externalStorageDirectory(child: String): File {
    return File(externalStorageDirectory(), child)
}

fun Activity.createExternalStorageDirectoryIfNotExists(child: String): File {
    return externalStorageDirectory(child).also {
        if (!it.exists()) {
            it.mkdirs()
        }
    }
}


/**
 * Math.random()*3 floors to 0, 1 or 2 with equal odds, and only 1 gives true. The next line floors
 * to 0..9 and is true for 0 or 1, two in ten.
 */
fun Activity.random30PercentChance() = (Math.random() * 3).toInt() == 1
fun Activity.random20PercentChance() = (Math.random() * 10).toInt() < 2


fun Activity.postDelayed(callback: () -> Unit, mills: Long) {
    // Handler() binds to the calling thread's Looper, so this must be called on a thread that has
    // one, such as the main thread.
    Handler().postDelayed(callback, mills)
}

fun Activity.androidVersionIsGreatherThanKitKat() = android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.KITKAT
fun Activity.androidVersionIsGreatherThanOrEqualsToNougat() = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N

fun Activity.openPdfFile(it: File) {
    if (androidVersionIsGreatherThanOrEqualsToNougat()) {
        openIt(it)
    } else {
        openItPreAndroidNougat(it)
    }
}

fun Activity.openItPreAndroidNougat(it: File) {
    val intent = Intent(Intent.ACTION_VIEW)
    val uri = Uri.fromFile(it)
    intent.setDataAndType(uri, "application/pdf")
    // NO_HISTORY keeps the viewer out of the back stack once the user leaves it.
    intent.flags = Intent.FLAG_ACTIVITY_NO_HISTORY

    try {
        startActivity(Intent.createChooser(intent, getString(R.string.open_file)))
    } catch (e: ActivityNotFoundException) {
        openPdfAppOnStore()
    } catch (e: Exception) {
        share(it)
    }

}

fun Activity.openIt(it: File) {
    // The try also covers the companion-app path, so its failures get the same store or share
    // fallback.
    try {
        if (isPdfSuiteInstalled) {
            openPdfFileOnPdfSuite(it)
        } else {
            val uri = FileProvider.getUriForFile(
                    this,
                    "$packageName.provider",
                    it
            )
            grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = uri
            intent.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION

            startActivity(intent)
        }

    } catch (e: ActivityNotFoundException) {
        openPdfAppOnStore()
    } catch (e: Exception) {
        share(it)
    }
}

fun Activity.share(files: List<File>) {
    // One file uses ACTION_SEND with a single stream extra, and more use ACTION_SEND_MULTIPLE with
    // a list. An empty list gets ACTION_SEND with an empty stream list. The authority here comes
    // from the file_provider_authority resource, not from "$packageName.provider".
    val sendIntent = if (files.size > 1) Intent(Intent.ACTION_SEND_MULTIPLE) else Intent(Intent.ACTION_SEND)
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    sendIntent.type = "application/pdf"
    val uris = ArrayList<Uri>()
    for (file in files) {
        uris.add(FileProvider.getUriForFile(
                this,
                getString(R.string.file_provider_authority),
                file)
        )
    }
    if (uris.size == 1) {
        sendIntent.putExtra(Intent.EXTRA_STREAM, uris[0])
    } else {
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
    }
    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share))
    startActivity(Intent.createChooser(sendIntent, getString(R.string.share)))
}

fun Activity.share(it: File) {
    share(arrayListOf(it))
}

fun Activity.openPdfAppOnStore() {
    val appPackageName = getString(R.string.pdf_suite_package_id)
    // Tries the market: scheme first. If nothing handles it, the web page opens, and a failure
    // there is not caught.
    try {
        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
    } catch (e: ActivityNotFoundException) {
        startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
    }
}


fun Activity.isSeventhDayOfWeek(): Boolean {
    val calendar = Calendar.getInstance()
    // True from Friday 19:00 (hour above 18) through Saturday 17:59 (hour below 18); Friday 18:45
    // gives hour 18 and so false.
    val friday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.FRIDAY && calendar.get(Calendar.HOUR_OF_DAY) > 18
    val saturday = calendar.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY && calendar.get(Calendar.HOUR_OF_DAY) < 18
    return friday || saturday
}


fun Activity.openPdfFileOnPdfSuite(file: File) {
    if (isPdfSuiteNotInstalled) {
        openPdfAppOnStore()
        return
    }

    // Reuses the companion app's launch intent with its action switched to VIEW. On Nougat and
    // later only data is set, with no MIME type, and the flags assignment replaces the flags the
    // launch intent carried.
    val launchIntent = packageManager.getLaunchIntentForPackage(getString(R.string.pdf_suite_package_id))
            .also {
                it.action = Intent.ACTION_VIEW
                if (androidVersionIsGreatherThanOrEqualsToNougat()) {
                    val uri = FileProvider.getUriForFile(
                            this,
                            "$packageName.provider",
                            file
                    )
                    grantUriPermission(packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    it.data = uri
                    it.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                } else {
                    it.setDataAndType(Uri.fromFile(file), "application/pdf")
                }
            }

    startActivity(launchIntent)
}


private val Activity.isPdfSuiteNotInstalled get() = !isPdfSuiteInstalled

private val Activity.isPdfSuiteInstalled: Boolean
    get() {
        // The app counts as installed when the package manager returns a launch intent for it.
        val launchIntent = packageManager.getLaunchIntentForPackage(getString(R.string.pdf_suite_package_id))
        return launchIntent != null
    }

/**
 * Byte limit of 200 MiB for premium users and 50 MiB otherwise, read from the backend on each
 * access.
 */
val maxUploadSize: Long get() = if (Backend.sharedInstance.isPremiumUser()) 200 * 1024 * 1024 else 50 * 1024 * 1024

fun Activity.openSubscriptionPurchaseFlow() {
    if (Backend.sharedInstance.isPremiumUser()) return
    Backend.sharedInstance.openSubscriptionPurchaseFlow(this)
}

fun Activity.isPremiumUser() = Backend.sharedInstance.isPremiumUser()
fun Activity.isNotPremiumUser() = !isPremiumUser()
