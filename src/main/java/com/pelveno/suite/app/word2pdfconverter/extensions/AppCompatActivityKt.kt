/*
 * Adds AppCompatActivity helpers that build a pager adapter from fragment factories, decide
 * whether to show the rate dialog, show the rate and upgrade dialogs through the support fragment
 * manager, and check runtime permissions.
 */
package com.pelveno.suite.app.word2pdfconverter.extensions

import android.content.pm.PackageManager
import android.preference.PreferenceManager
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentStatePagerAdapter
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.dialog.RateAppDialog
import com.pelveno.suite.app.word2pdfconverter.dialog.UpgradeToPremiumDialog

/**
 * Extension methods for any object of subclass of AppCompatActivity.
 */
fun AppCompatActivity.createFragmentStatePagerAdapter(vararg items: () -> Fragment): FragmentStatePagerAdapter {
    return object : FragmentStatePagerAdapter(supportFragmentManager) {
        /**
         * Each getItem call invokes the factory and makes a new fragment, and the count is the
         * number of factories.
         */
        override fun getItem(position: Int): Fragment = items[position]()
        override fun getCount(): Int = items.size
    }
}

fun AppCompatActivity.showRateAppDialog() = RateAppDialog().show(supportFragmentManager, "")
fun AppCompatActivity.cannotShowRateAppDialog() = !canShowRateAppDialog()

fun AppCompatActivity.canShowRateAppDialog(): Boolean {
    // Both default-preference flags must be true, and a missing key counts as false.
    val key = getString(R.string.example_file_copied_key)
    val copiedExampleFile = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(key, false)
    val mustShowRateAppDialog = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.must_show_rate_dialog_key), false)
    return copiedExampleFile && mustShowRateAppDialog
}

fun AppCompatActivity.hasPermissions(permissions: Array<String>): Boolean {
    // Stops at the first permission not granted, so an empty array returns true.
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            return false
        }
    }
    return true
}


fun AppCompatActivity.showPremiumDialog() {
    // Each call creates and shows a new dialog with an empty tag.
    UpgradeToPremiumDialog.newInstance().show(supportFragmentManager, "")
}
