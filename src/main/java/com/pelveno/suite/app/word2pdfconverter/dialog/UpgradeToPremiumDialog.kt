/*
 * Shows an upgrade-to-premium offer built from an inflated layout with two buttons. onCreateDialog
 * builds the AlertDialog, and setupLayout attaches the button listeners to the same inflated
 * views. Upgrade-now starts the subscription purchase flow through an activity extension, while
 * maybe-later only closes the dialog.
 */
package com.pelveno.suite.app.word2pdfconverter.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelveno.suite.app.word2pdfconverter.R
import com.pelveno.suite.app.word2pdfconverter.extensions.openSubscriptionPurchaseFlow

class UpgradeToPremiumDialog : DialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance() = UpgradeToPremiumDialog().apply {
            arguments = Bundle()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val inflater = activity!!.layoutInflater
        val dialogContent = inflater.inflate(R.layout.premium_dialog, null)
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(dialogContent)
        builder.setCancelable(false)

        setupLayout(dialogContent)
        return builder.create()
    }

    /**
     * Listeners go on the inflated views, so they are wired before builder.create() runs.
     */
    private fun setupLayout(rootView: View) {
        rootView.findViewById<Button>(R.id.upgradeNow).setOnClickListener {
            // The purchase flow is launched first, and the fragment is dismissed only after it has
            // started.
            activity!!.openSubscriptionPurchaseFlow()
            dismiss()
        }
        rootView.findViewById<View>(R.id.maybeLater).setOnClickListener {
            dismiss()
        }
    }
}
