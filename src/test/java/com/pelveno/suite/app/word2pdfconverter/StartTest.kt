package com.pelveno.suite.app.word2pdfconverter

import android.Manifest
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The launcher's splash leads to setup without the storage permissions, to the main screen with them. */
@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun splashOpensSetupWithoutPermissions() {
        assertEquals(SetupActivity::class.java.name, nextAfterLauncher().component!!.className)
    }

    @Test
    fun splashOpensMainWithPermissions() {
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        assertEquals(MainActivity::class.java.name, nextAfterLauncher().component!!.className)
    }
}
