package com.pelveno.suite.app.word2pdfconverter

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.pelveno.suite.app.word2pdfconverter.dialog.UpgradeToPremiumDialog
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

val app get() = RuntimeEnvironment.getApplication()

val storagePermissions = arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)

fun grant(vararg permissions: String) = shadowOf(app).grantPermissions(*permissions)

/** Runs the main looper and the app's background threads until the condition holds (at most 30 s). */
fun waitUntil(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 30000
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "timed out" }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
}

/** The list's item on screen with that name, if any. */
fun item(list: RecyclerView, name: String) =
    (0 until list.childCount).map { list.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.name).text == name }

fun premiumDialogs(activity: FragmentActivity) = activity.supportFragmentManager.fragments.count { it is UpgradeToPremiumDialog }

/** Lets the main looper run 200 ms of posted work and frames. */
fun settle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

/** Frames then follow the looper's clock, so the main screen's endless thunder animation lets idling end. */
fun <T : Activity> launch(type: Class<T>, intent: Intent = Intent(app, type)): T {
    ShadowChoreographer.setPaused(true)
    return Robolectric.buildActivity(type, intent).setup().visible().get()
}

/** Launches the manifest's launcher and returns the screen it opens once its splash has run. */
fun nextAfterLauncher(): Intent {
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    launch(Class.forName(launch.component!!.className) as Class<Activity>, launch)
    var next: Intent? = null
    waitUntil { next = shadowOf(app).nextStartedActivity; next != null }
    return next!!
}
