/*
 * Checks the setup screen's storage permission request and the main screen's first behaviour under
 * Robolectric. continueOnSetup clicks continue, checks the request and feeds a granted or denied
 * answer straight into onRequestPermissionsResult. startedScreens then drains every activity the
 * setup screen started. The main screen tests cover the link between tabs and pager, the one-time
 * copy of the example file, and the upgrade block shown to unpaid users.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.content.pm.PackageManager
import android.os.Environment
import android.preference.PreferenceManager
import android.view.View
import androidx.test.platform.app.InstrumentationRegistry
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.word2pdfconverter.backend.WordFile
import io.paperdb.Paper
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The setup screen's permission request and the main screen. */
@RunWith(RobolectricTestRunner::class)
class SetupAndMainTest {

    private fun continueOnSetup(result: Int): SetupActivity {
        val setup = launch(SetupActivity::class.java)
        setup.findViewById<View>(R.id.continueButton).performClick()
        assertArrayEquals(storagePermissions, shadowOf(setup).lastRequestedPermission.requestedPermissions)
        // Granting in the shadow application before the callback makes later permission checks
        // agree with a granted answer, while a denial leaves them ungranted.
        if (result == PackageManager.PERMISSION_GRANTED) grant(*storagePermissions)
        // Robolectric shows no permission dialog, so the answer is handed in directly, with one
        // result for each of the two permissions.
        setup.onRequestPermissionsResult(setup.permissionRequestCode, storagePermissions, intArrayOf(result, result))
        return setup
    }

    private fun startedScreens(setup: SetupActivity) =
        generateSequence { shadowOf(setup).nextStartedActivity }.mapNotNull { it.component?.className }.toList()

    @Test
    fun setupGrantedScansAndOpensMain() {
        val docx = File(Environment.getExternalStorageDirectory(), "Docs/report.docx").apply { parentFile!!.mkdirs(); writeText("x") }
        val setup = continueOnSetup(PackageManager.PERMISSION_GRANTED)
        assertEquals(listOf(MainActivity::class.java.name), startedScreens(setup))
        assertTrue(setup.isFinishing)
        // The report is created before the scan starts, and the wait ends once the Paper cache
        // under allWordFilesKey holds it, or fails after 30 s.
        waitUntil { Paper.book().read("allWordFilesKey", hashSetOf<WordFile>())!!.contains(WordFile(docx)) }
    }

    @Test
    fun setupRefusedStays() {
        val setup = continueOnSetup(PackageManager.PERMISSION_DENIED)
        assertEquals(emptyList<String>(), startedScreens(setup))
        assertFalse(setup.isFinishing)
        // back from the closed permission dialog, the screen does not ask again by itself
        val asked = shadowOf(setup).lastRequestedPermission
        InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(setup); callActivityOnResume(setup) }
        // The same request object shows that no new request was made on resume.
        assertSame(asked, shadowOf(setup).lastRequestedPermission)
        // the continue button still asks
        setup.findViewById<View>(R.id.continueButton).performClick()
        assertNotSame(asked, shadowOf(setup).lastRequestedPermission)
    }

    @Test
    fun mainScreenKeepsTabsAndPagerInStep() {
        grant(*storagePermissions)
        val main = launch(MainActivity::class.java)
        val pager = main.findViewById<ViewPager>(R.id.container)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(3, tabs.tabCount)
        pager.currentItem = 2
        // Both directions are checked: moving the pager selects the tab, and selecting a tab moves
        // the pager.
        assertEquals(2, tabs.selectedTabPosition)
        tabs.getTabAt(1)!!.select()
        assertEquals(1, pager.currentItem)
    }

    @Test
    fun exampleFileIsCopiedOnce() {
        grant(*storagePermissions)
        val example = File(Environment.getExternalStorageDirectory(), "word2Pdf/" + app.getString(R.string.example_file_name))
        launch(MainActivity::class.java)
        // A length equal to the asset's size means the copy has finished, not merely started.
        waitUntil { example.length() == app.assets.open(example.name).use { it.readBytes().size.toLong() } }
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean(app.getString(R.string.example_file_copied_key), false))

        example.delete()
        launch(MainActivity::class.java)
        // The test waits for something not to happen, so waitUntil cannot tell when to stop; a
        // fixed sleep instead gives background work time to copy again.
        Thread.sleep(500)
        assertFalse(example.exists())
    }

    @Test
    fun nonPremiumMainShowsUpgradeBlockThatOpensThePremiumDialog() {
        grant(*storagePermissions)
        val main = launch(MainActivity::class.java)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.upgradeActionBlock).visibility)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.adView).visibility)
        settle()
        // The count is taken after settling, so any dialog the screen opened on its own is already
        // included, and the click must add exactly one.
        val before = premiumDialogs(main)
        main.findViewById<View>(R.id.upgradeActionBlock).performClick()
        waitUntil { premiumDialogs(main) == before + 1 }
    }
}
