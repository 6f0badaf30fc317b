/*
 * Plays a logo animation chain like the normal splash screen, then offers to convert a file read
 * from the intent that started this activity. Navigation is driven by onAllPermissionsGranted, not
 * by the end of the animation chain. That callback reads the file and asks for confirmation.
 * Accepting passes the file to the conversion screen as a one-element list, and declining just
 * finishes the activity. If reading the file or starting the conversion screen throws, the user is
 * sent to the main screen instead. The storage permissions that gate this flow come from
 * permissions().
 */
package com.pelveno.suite.app.word2pdfconverter

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.word2pdfconverter.util.IntentUtil
import java.io.File

class SplashFromFileActivity : BaseActivity() {

    private val image by lazy { findViewById<ImageView>(R.id.image) }
    private val logoText by lazy { findViewById<TextView>(R.id.logoText) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout()
        runAnimations()
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_splash_from_file)
        // The views are hidden right after inflation, which also satisfies the lazy lookups' need
        // for setContentView to have run first.
        image.visibility = View.INVISIBLE
        logoText.visibility = View.INVISIBLE
    }

    private fun runAnimations() {
        bounceInLogo()
    }

    private fun bounceInLogo() {
        val duration = 500L
        ViewAnimator
            .animate(image)
            .bounceIn()
            .duration(duration)
            .onStart {
                image.visibility = View.VISIBLE
            }
            .onStop {
                fadeInLogoText()
            }
            .start()
    }

    private fun fadeInLogoText() {
        ViewAnimator
            .animate(logoText)
            .fadeIn()
            .duration(500)
            .onStart {
                logoText.visibility = View.VISIBLE
            }
            .onStop {
                fadeOutLogoAndText()
            }
            .start()
    }

    private fun fadeOutLogoAndText() {
        ViewAnimator
            .animate(image, logoText)
            .fadeOut()
            .startDelay(1000)
            .duration(500)
            .onStop {
            }
            .start()
    }

    override fun onAllPermissionsGranted() {
        try {
            // Any exception from reading the intent's file lands in the catch below and falls back
            // to the main screen, so the dialog only appears for a file that was read without
            // error.
            val file = IntentUtil.readFileFromGmailOpenWithIntent(this, intent)
            openConversionQuestionDialog(file)
        } catch (ex: Exception) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    private fun openConversionQuestionDialog(file: File) {
        AlertDialog.Builder(this)
            .setIcon(R.drawable.logo)
            .setTitle(getString(R.string.confirmation))
            .setMessage(getString(R.string.conversion_confirmation))
            .setPositiveButton(getString(R.string.yes)) { _, _ ->
                openConversionActivity(file)
            }
            .setNegativeButton(getString(R.string.no)) { _, _ ->
                finish()
            }
            .show()
    }

    private fun openConversionActivity(file: File) {
        try {
            val intent = Intent(this, ConversionActivity::class.java)
            // The extra holds an ArrayList with just this one file; ConversionActivity reads it
            // under ARG_FILES.
            intent.putExtra(ConversionActivity.ARG_FILES, arrayListOf(file))
            startActivity(intent)
            // Finishing here keeps this activity out of the back stack once the conversion screen
            // is open.
            finish()
        } catch (ex: Exception) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * These are the same two storage permissions that SplashActivity checks before choosing its
     * next screen.
     */
    override fun permissions(): Array<String> {
        return arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

}
