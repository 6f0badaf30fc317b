package com.pelveno.suite.app.word2pdfconverter

import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.preference.PreferenceManager
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.Purchase
import com.pelveno.suite.app.word2pdfconverter.dialog.RateAppDialog
import com.pelveno.suite.app.word2pdfconverter.dialog.UpgradeToPremiumDialog
import com.pelveno.suite.app.word2pdfconverter.fragment.WordFilesFragment
import com.pelveno.suite.word2pdfconverter.backend.Backend
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

/**
 * The premium upgrade, the rate dialog and a premium user's selection in the Word files tab. The
 * billing stand-in and the app's Backend keep a purchase for the whole process, so the unpaid case
 * runs first.
 */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class PremiumTest {

    private fun premiumMain(): MainActivity {
        BillingClient.purchaseForTest(Purchase(app.getString(R.string.subscription_sku)))
        grant(*storagePermissions)
        return launch(MainActivity::class.java)
    }

    @Test
    fun a_purchaseFlowEndsUnpaidUntilTheStoreReportsAPurchase() {
        grant(*storagePermissions)
        val main = launch(MainActivity::class.java)
        settle()
        // The main screen can open the upgrade dialog on its own while settling, so the button is
        // clicked only when no such dialog is showing.
        if (premiumDialogs(main) == 0) {
            main.findViewById<View>(R.id.upgradeActionBlock).performClick()
            waitUntil { premiumDialogs(main) > 0 }
        }
        val dialog = main.supportFragmentManager.fragments.first { it is UpgradeToPremiumDialog } as UpgradeToPremiumDialog
        dialog.dialog!!.findViewById<View>(R.id.upgradeNow).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(Backend.sharedInstance.isPremiumUser())

        // A second MainActivity is launched, this time with the purchase recorded, and both its ad
        // view and its upgrade block must be hidden.
        val premium = premiumMain()
        assertTrue(Backend.sharedInstance.isPremiumUser())
        assertEquals(View.GONE, premium.findViewById<View>(R.id.adView).visibility)
        assertEquals(View.GONE, premium.findViewById<View>(R.id.upgradeActionBlock).visibility)
    }

    @Test
    fun b_premiumSelectsSeveralWordFilesAndConvertsThemAtOnce() {
        val docs = File(Environment.getExternalStorageDirectory(), "Docs").apply { mkdirs() }
        // The files hold a single character because the test never opens them; it only expects
        // them to be listed, selected and handed on.
        val files = listOf(File(docs, "first.docx"), File(docs, "second.doc")).onEach { it.writeText("x") }
        val main = premiumMain()
        waitUntil { main.supportFragmentManager.fragments.any { it is WordFilesFragment && it.view != null } }
        val root = main.supportFragmentManager.fragments.first { it is WordFilesFragment }.view!!
        val list = root.findViewById<RecyclerView>(R.id.recyclerView)
        // a typed query scans the storage again, past the Word files cache an earlier test left
        main.findViewById<EditText>(R.id.query).setText(".doc")
        waitUntil { item(list, "first.docx") != null && item(list, "second.doc") != null }

        // A long click on each item puts both into the selection, and that selection is what shows
        // the convertSelected button.
        item(list, "first.docx")!!.performLongClick()
        item(list, "second.doc")!!.performLongClick()
        assertEquals(View.VISIBLE, root.findViewById<View>(R.id.convertSelected).visibility)
        root.findViewById<View>(R.id.convertSelected).performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(ConversionActivity::class.java.name, intent.component!!.className)
        // The extra must be an ArrayList equal to the created files in creation order, which is
        // also the order of the long clicks.
        assertEquals(ArrayList(files), intent.getSerializableExtra(ConversionActivity.ARG_FILES))
    }

    @Test
    fun c_rateDialogShowsWhenBothFlagsAreSetAndYesOpensTheStore() {
        val preferences = PreferenceManager.getDefaultSharedPreferences(app)
        val mustShowKey = app.getString(R.string.must_show_rate_dialog_key)
        // commit writes synchronously, so both flags are stored before the screen launched next
        // reads them.
        preferences.edit().putBoolean(app.getString(R.string.example_file_copied_key), true).putBoolean(mustShowKey, true).commit()
        val main = premiumMain()
        waitUntil { main.supportFragmentManager.fragments.any { it is RateAppDialog } }
        val dialog = main.supportFragmentManager.fragments.first { it is RateAppDialog } as RateAppDialog
        dialog.dialog!!.findViewById<View>(R.id.yes).performClick()
        // Because the default is true, only a stored false passes, so the yes button must have
        // cleared the flag.
        assertFalse(preferences.getBoolean(mustShowKey, true))
        val store = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals("market://details?id=" + app.packageName, store.data.toString())
    }
}
