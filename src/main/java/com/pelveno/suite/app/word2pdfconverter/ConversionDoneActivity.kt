/*
 * Shows the result of a conversion by reading a list of files from the launching intent and paging
 * through them, one fragment per file, with a circle indicator following the current page. Each
 * page shows a PDF preview of its file, the file's absolute path, and buttons to open or share
 * just that file. The toolbar share button shares the whole list at once. Whether the ad view
 * stays visible and whether the multiple-file offer appears both depend on the user's premium
 * status.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.ads.AdView
import com.pelveno.suite.app.word2pdfconverter.extensions.androidVersionIsGreatherThanKitKat
import com.pelveno.suite.app.word2pdfconverter.extensions.gone
import com.pelveno.suite.app.word2pdfconverter.extensions.hide
import com.pelveno.suite.app.word2pdfconverter.extensions.isNotPremiumUser
import com.pelveno.suite.app.word2pdfconverter.extensions.isPremiumUser
import com.pelveno.suite.app.word2pdfconverter.extensions.isSeventhDayOfWeek
import com.pelveno.suite.app.word2pdfconverter.extensions.openPdfFile
import com.pelveno.suite.app.word2pdfconverter.extensions.share
import com.pelveno.suite.app.word2pdfconverter.extensions.showPdfPreview
import com.pelveno.suite.app.word2pdfconverter.extensions.showPremiumDialog
import java.io.File
import me.relex.circleindicator.CircleIndicator

/**
 * The launching intent must carry an ArrayList of File under ARG_FILES, because setupLayout reads
 * and casts that extra during onCreate.
 */
class ConversionDoneActivity : BaseActivity() {
    companion object {
        var ARG_FILES = "ARG_FILES"
            private set
    }

    /**
     * These views are looked up lazily, so they can only be touched after setContentView in
     * setupLayout has run.
     */
    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val shareButton by lazy { findViewById<Button>(R.id.shareButton) }
    private val container by lazy { findViewById<ViewPager>(R.id.container) }
    private val indicator by lazy { findViewById<CircleIndicator>(R.id.indicator) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the premium branch runs, because hideAdView looks up
        // adView in this layout.
        setupLayout()

        if (isNotPremiumUser()) {
            showAds()
        } else {
            hideAdView()
        }
    }

    private fun hideAdView() {
        val adView = findViewById<AdView>(R.id.adView)
        adView.gone()
    }

    private fun showAds() {
        if (isSeventhDayOfWeek()) {
        }
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_conversion_done)
        setSupportActionBar(toolbar)

        // The up arrow is enabled only when the version helper allows it; otherwise the toolbar
        // shows no home button.
        if (androidVersionIsGreatherThanKitKat()) {
            enableBackButtonOnToolbar()
        }

        val files = getFilesFromIntent()

        // This button shares every file in the list; with exactly one file it is hidden, leaving
        // the page's own share button.
        shareButton.setOnClickListener { share(files) }
        if (files.size == 1) {
            shareButton.hide()
        }

        // Pages are built on demand from the list. For example, three files give a count of 3, and
        // position 2 gets files[2].
        container.adapter = object : FragmentStatePagerAdapter(supportFragmentManager) {
            override fun getItem(position: Int): Fragment =
                ConversionDoneItemFragment.newInstance(files[position])

            override fun getCount() = files.size
        }

        // The indicator is bound after the adapter is set; registering its observer lets the dots
        // follow any data-set change the adapter reports.
        indicator.setViewPager(container)
        container.adapter?.registerDataSetObserver(indicator.dataSetObserver)
    }

    private fun getFilesFromIntent() =
        intent.getSerializableExtra(ARG_FILES) as ArrayList<File>

    private fun enableBackButtonOnToolbar() {
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
        }
    }

    /**
     * The toolbar home arrow behaves like the back button and closes this screen.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }

            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }


    /**
     * A single page that reads its File from the "file" argument, so it must be created through
     * newInstance.
     */
    class ConversionDoneItemFragment : Fragment() {
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {

            val view = inflater.inflate(R.layout.conversion_done_item, null)
            val file = arguments?.getSerializable("file") as File

            val preview = view.findViewById<ImageView>(R.id.preview)
            val fileLocation = view.findViewById<TextView>(R.id.fileLocation)
            val openButton = view.findViewById<View>(R.id.open)
            val shareButton = view.findViewById<View>(R.id.share)
            val convertMultipleFiles = view.findViewById<View>(R.id.convertMultipleFiles)

            // Tapping this opens the premium dialog; for premium users the button is removed
            // instead.
            convertMultipleFiles.setOnClickListener { (activity as AppCompatActivity).showPremiumDialog() }

            if (activity!!.isPremiumUser()) {
                convertMultipleFiles.gone()
            }

            preview.showPdfPreview(file)

            // The path is inserted into the file_location string resource.
            fileLocation.text = getString(R.string.file_location, file.absolutePath)

            openButton.setOnClickListener {
                activity?.openPdfFile(file)
            }

            shareButton.setOnClickListener {
                activity?.share(file)
            }
            return view
        }

        companion object {
            @JvmStatic
            fun newInstance(file: File): ConversionDoneItemFragment {
                val indicatorPageFragment = ConversionDoneItemFragment()
                val bundle = Bundle()
                // The "file" key must match the one onCreateView reads back.
                bundle.putSerializable("file", file)
                indicatorPageFragment.arguments = bundle
                return indicatorPageFragment
            }
        }
    }
}
