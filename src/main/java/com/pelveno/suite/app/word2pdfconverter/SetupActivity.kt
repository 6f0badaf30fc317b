/*
 * Drives a setup screen that collects storage permissions before the main screen opens. The
 * permissions list starts empty, so BaseActivity has nothing to request until either
 * checkPermissions finds both permissions already held or the continue button fills the list and
 * asks for them. When BaseActivity reports that all permissions are granted and the list is not
 * empty, the activity starts a Word-file search from the external storage root, opens MainActivity
 * and finishes itself.
 */
package com.pelveno.suite.app.word2pdfconverter

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Environment
import android.widget.Button
import com.github.florent37.viewanimator.ViewAnimator
import com.pelveno.suite.app.word2pdfconverter.backend.word.WordFilesSearchTask
import com.pelveno.suite.app.word2pdfconverter.extensions.hasPermissions
import com.pelveno.suite.app.word2pdfconverter.extensions.quiet
import com.pelveno.suite.word2pdfconverter.backend.Backend

class SetupActivity : BaseActivity() {

    override fun permissions(): Array<String> {
        return permissions
    }

    /**
     * This is the list BaseActivity requests. It stays empty until checkPermissions or the
     * continue button fills it, and its emptiness decides whether onAllPermissionsGranted moves
     * on.
     */
    var permissions: Array<String> = arrayOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setupLayout()
        checkPermissions()
        runAnimations()
    }

    private fun setupLayout() {
        setContentView(R.layout.activity_setup)
        findViewById<Button>(R.id.continueButton).setOnClickListener {
            permissions = arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            )
            // This asks BaseActivity to request the list that was just set.
            requestPermissions()
        }
    }

    private fun runAnimations() {
        swingContinueButton()
    }

    private fun swingContinueButton() {
        val continueButton = findViewById<Button>(R.id.continueButton)
        ViewAnimator
            .animate(continueButton)
            .duration(1000)
            .startDelay(500)
            .swing()
            .start()
    }

    /**
     * The field is set only when both permissions are already held, which lets a returning user
     * move past setup without pressing the button.
     */
    private fun checkPermissions() {
        val perms = arrayOf(
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
        if (hasPermissions(perms)) {
            permissions = perms
        }
    }

    override fun onAllPermissionsGranted() {
        // Nothing was requested yet, so wait for the continue button
        if (permissions.isEmpty()) {
            return
        }

        // The search is handed to Backend before MainActivity opens, so it starts while the main
        // screen is loading.
        searchWordFiles()
        openMainActivity()
    }

    private fun searchWordFiles() {
        quiet {
            // The task uses an empty query, does nothing in its callbacks, does not accept whole
            // cached results and starts at the external storage root.
            val task = WordFilesSearchTask().apply {
                query = ""
                onStart = {  }
                onComplete = {  }
                onResult = {  }
                acceptWholeCachedResults = false
                root = Environment.getExternalStorageDirectory()
            }
            Backend.sharedInstance.searchWordFiles(task)
        }
    }

    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        // Finishing removes the setup screen from the back stack, so pressing Back in MainActivity
        // does not return here.
        finish()
    }
}
