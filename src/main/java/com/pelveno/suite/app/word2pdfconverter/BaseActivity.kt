package com.pelveno.suite.app.word2pdfconverter

import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.pelveno.suite.app.word2pdfconverter.extensions.hasPermissions

open class BaseActivity : AppCompatActivity() {
    val permissionRequestCode = 1023
    private var permissionsRefused = false

    /**
     * Runs on every resume, including the return from the permission dialog, so subclasses may get
     * the granted callback more than once. Once refused, the permissions are not asked again here.
     */
    override fun onResume() {
        super.onResume()
        if (hasNecessaryPermissions()) {
            onAllPermissionsGranted()
        } else if (!permissionsRefused) {
            requestPermissions()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // requestCode is not checked. An empty result, which Android delivers when the request is
        // interrupted, counts as not granted.
        val areAllPermissionsGranted = grantResults.isNotEmpty() && !grantResults.any { it != PackageManager.PERMISSION_GRANTED }

        if (areAllPermissionsGranted) {
            onAllPermissionsGranted()
        } else {
            permissionsRefused = grantResults.isNotEmpty()
            onPermissionsNotGranted()
        }
    }

    open fun onAllPermissionsGranted() {}

    open fun onPermissionsNotGranted() {}

    fun requestPermissions() {
        ActivityCompat.requestPermissions(this, permissions(), permissionRequestCode)
    }

    open fun permissions() = arrayOf<String>()

    private fun hasNecessaryPermissions() =
        hasPermissions(permissions())
}
