/*
 * The start (README): the app under Robolectric, its host here, with the conversion server
 * replacement up on 127.0.0.1. Creates the app from its manifest, launches the launcher activity,
 * lets it run to its next screen and prints which screen shows and its texts.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import conversionserver.ConversionServer
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartApp {

    @Test
    fun start() {
        val server = ConversionServer().start().useForApp()
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("Conversion server replacement: ${server.url}")
        show(Class.forName(launch.component!!.className), launch, 3)
        val next = shadowOf(app).nextStartedActivity
        if (next != null) show(Class.forName(next.component!!.className), next, 1)
        server.stop()
    }

    /** Shows the screen, lets it run for the given seconds, then prints it. */
    private fun show(type: Class<*>, intent: android.content.Intent, seconds: Long) {
        // frames follow the looper's clock, so an endless animation lets idling end
        ShadowChoreographer.setPaused(true)
        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(type as Class<Activity>, intent).setup().visible().get()
        // in 50 ms steps, so that each animation frame posts the next one in time
        repeat((seconds * 20).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)) }
        println("Screen: ${type.simpleName}")
        texts(activity.window.decorView).forEach { println("  $it") }
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString().ifEmpty { view.hint?.toString() ?: "" }).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
