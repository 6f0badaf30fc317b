/*
 * Runs the app's main screen: a tabbed pager of three file lists, a hint snackbar, a bouncing
 * upgrade icon and the banner ad, chosen by the user's premium state. onCreate builds the layout
 * first, then starts a one-time background copy of a bundled example document into external
 * storage, then starts the animation. Each onResume reads the premium flag from Backend again,
 * either hiding the ad and upgrade block or loading an ad, and then shows either the premium
 * dialog or the rate dialog. Once storage permissions are granted, the pager adapter is told its
 * data changed.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.Manifest
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.github.florent37.viewanimator.ViewAnimator
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.pelveno.suite.app.word2pdfconverter.extensions.background
import com.pelveno.suite.app.word2pdfconverter.extensions.cannotShowRateAppDialog
import com.pelveno.suite.app.word2pdfconverter.extensions.copyFromStreamQuietAsync
import com.pelveno.suite.app.word2pdfconverter.extensions.createExternalStorageDirectoryIfNotExists
import com.pelveno.suite.app.word2pdfconverter.extensions.createFileIfNotExists
import com.pelveno.suite.app.word2pdfconverter.extensions.createFragmentStatePagerAdapter
import com.pelveno.suite.app.word2pdfconverter.extensions.gone
import com.pelveno.suite.app.word2pdfconverter.extensions.isPremiumUser
import com.pelveno.suite.app.word2pdfconverter.extensions.quiet
import com.pelveno.suite.app.word2pdfconverter.extensions.random20PercentChance
import com.pelveno.suite.app.word2pdfconverter.extensions.showPremiumDialog
import com.pelveno.suite.app.word2pdfconverter.extensions.showRateAppDialog
import com.pelveno.suite.app.word2pdfconverter.fragment.PdfLibraryFragment
import com.pelveno.suite.app.word2pdfconverter.fragment.RecentFilesFragment
import com.pelveno.suite.app.word2pdfconverter.fragment.WordFilesFragment
import com.pelveno.suite.word2pdfconverter.backend.Backend

class MainActivity : BaseActivity() {

    /**
     * Read and write access to external storage are needed because the example file is written
     * there and the pages list files from it.
     */
    override fun permissions(): Array<String> {
        return arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /**
     * BaseActivity calls this after the permissions above are granted; it tells the pager adapter
     * its data changed so the pages can be refreshed with storage access.
     */
    override fun onAllPermissionsGranted() {
        findViewById<ViewPager>(R.id.container).adapter?.notifyDataSetChanged()
    }

    /**
     * setupLayout has to run first, because the later steps look up views that exist only after
     * setContentView.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout()
        setupExampleFile()
        runAnimations()
    }

    private fun hideNonPremiumElements() {
        findViewById<LinearLayout>(R.id.upgradeActionBlock).gone()
    }

    /**
     * Premium users get no animation, so the thunder icon stays still for them.
     */
    private fun runAnimations() {
        if (isPremiumUser()) {
            return
        }

        bounceThunder()
    }

    /**
     * Each bounce lasts one second, and the repeat count keeps it going for as long as the screen
     * is likely to be open.
     */
    private fun bounceThunder() {
        val thunder = findViewById<ImageView>(R.id.thunder)
        ViewAnimator
                .animate(thunder)
                .bounce()
                .repeatCount(1000000)
                .duration(1000)
                .start()
    }

    /**
     * Reading the asset and writing to storage happen off the main thread so that onCreate is not
     * held up.
     */
    private fun setupExampleFile() {
        background {
            copyExampleFile()
        }
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById(R.id.toolbar))
        setupPagerAdapter()
        // These two listeners link the pager and the tabs in both directions: swiping a page
        // selects its tab, and tapping a tab moves the pager.
        findViewById<ViewPager>(R.id.container).addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(findViewById<TabLayout>(R.id.tabs)))
        findViewById<TabLayout>(R.id.tabs).addOnTabSelectedListener(TabLayout.ViewPagerOnTabSelectedListener(findViewById<ViewPager>(R.id.container)))

        findViewById<View>(R.id.upgradeActionBlock).setOnClickListener {
            showPremiumDialog()
        }


        // Both branches show a long snackbar whose text depends on premium state, and both allow
        // up to five lines of text.
        if (isPremiumUser()) {
            Snackbar
                    .make(findViewById<RelativeLayout>(R.id.main_content), getString(R.string.premium_multiple_files_hint), Snackbar.LENGTH_LONG)
                    .apply {
                        // Let the long hint text wrap instead of being cut off
                        view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                        show()
                    }
        }
        else {
            Snackbar
                    .make(findViewById<RelativeLayout>(R.id.main_content), getString(R.string.not_premium_multiple_files_hint), Snackbar.LENGTH_LONG)
                    .apply {
                        view.findViewById<TextView>(R.id.snackbar_text).maxLines = 5
                        show()
                    }
        }
    }

    private fun setupPagerAdapter() {
        findViewById<ViewPager>(R.id.container).apply {
            // Each lambda builds a fresh fragment for one page. The page order is Word files,
            // recent files, then the PDF library.
            adapter = createFragmentStatePagerAdapter({WordFilesFragment()}, {RecentFilesFragment()}, {PdfLibraryFragment()})
        }
    }

    /**
     * This is called only from onResume for non-premium users, so a new request is built and
     * loaded on every resume.
     */
    private fun loadBannerAd() {
        val request = AdRequest.Builder()
            .addTestDevice(getString(R.string.ad_test_device))
            .build()
        findViewById<AdView>(R.id.adView).loadAd(request)
    }

    /**
     * quiet wraps the whole step, so a failure here does not reach the caller.
     */
    private fun copyExampleFile() {
        quiet {
            // The example file is copied only once; a preference flag remembers it
            val fileCopiedKey = getString(R.string.example_file_copied_key)
            val sharedPref = PreferenceManager.getDefaultSharedPreferences(this)
            if (sharedPref.getBoolean(fileCopiedKey, false)) {
                return@quiet
            }

            // This creates a word2Pdf folder on external storage, which depends on the write
            // permission requested above.
            val word2PdfStorageDir = createExternalStorageDirectoryIfNotExists("word2Pdf")
            val exampleFile = word2PdfStorageDir.createFileIfNotExists(getString(R.string.example_file_name))
            val assetsInputStream = assets.open(getString(R.string.example_file_name))
            // The copy runs asynchronously, and the flag below is committed once the copy has been
            // started, without waiting for it to finish.
            copyFromStreamQuietAsync(assetsInputStream, exampleFile)
            // commit writes synchronously, which is acceptable here because this runs inside the
            // background block.
            sharedPref.edit().putBoolean(fileCopiedKey, true).commit()
        }
    }

    private fun notifyPagerAdapter() {
        findViewById<ViewPager>(R.id.container).adapter?.notifyDataSetChanged()
    }

    /**
     * When cannotShowRateAppDialog says the dialog may not be shown, nothing happens. Otherwise
     * the pager is refreshed before the rate dialog appears.
     */
    private fun showRateDialog() {
        quiet {
            if (cannotShowRateAppDialog()) {
                return@quiet
            }

            notifyPagerAdapter()
            showRateAppDialog()
        }
    }

    /**
     * The premium state is read again on every resume, so a purchase made in a dialog takes effect
     * the next time the screen resumes.
     */
    override fun onResume() {
        super.onResume()

        val isPremiumUser = Backend.sharedInstance.isPremiumUser()
        if (isPremiumUser) {
            hideBannerAd()
            hideNonPremiumElements()
        }
        else {
            loadBannerAd()
        }

        // Non-premium users are occasionally offered the upgrade instead of the rate dialog
        if (!isPremiumUser && random20PercentChance()) {
            // For example, a non-premium user sees the premium dialog on about one resume in five
            // and takes the rate-dialog path on the rest. A premium user always takes the
            // rate-dialog path.
            showPremiumDialog()
        }
        else {
            showRateDialog()
        }
    }

    private fun hideBannerAd() {
        findViewById<AdView>(R.id.adView).gone()
    }
}
