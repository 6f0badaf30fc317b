/*
 * Shows a rate-the-app prompt built from an inflated layout and returns it as an AlertDialog with
 * four buttons. Every button first closes the dialog. The yes button also clears a saved
 * preference flag and opens the app's store page. Talk-to-support opens an email composer, while
 * later and no-thanks only close the dialog.
 */
package com.pelveno.suite.app.word2pdfconverter.dialog

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.Html
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.pelveno.suite.app.word2pdfconverter.R

class RateAppDialog : DialogFragment() {

    companion object {
        @JvmStatic
        fun newInstance(intent: Intent) =
            RateAppDialog().apply {
                arguments = Bundle().apply {
                    putParcelable("intent", intent)
                }
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Throws if the fragment is not attached to an activity at the time the dialog is built.
        val inflater = activity!!.layoutInflater
        val dialogContent = inflater.inflate(R.layout.rate_app_dialog, null)
        // Html.fromHtml turns the markup in the string resource into styled text before it is
        // shown.
        dialogContent.findViewById<TextView>(R.id.textRateApp).text = Html.fromHtml(getString(R.string.text_rate_app))
        val builder = AlertDialog.Builder(activity!!)
        builder.setView(dialogContent)
        builder.setCancelable(false)
        val dialog = builder.create()

        // Only this button clears the flag; the later, support and no-thanks buttons all leave it
        // unchanged.
        dialogContent.findViewById<View>(R.id.yes).setOnClickListener {
            dialog.cancel()
            // commit() writes the flag synchronously, so it is saved before the store page takes
            // the user out of the app.
            PreferenceManager.getDefaultSharedPreferences(activity)
                .edit()
                .putBoolean("mustShowRateDialog", false)
                .commit()
            val appPackageName = activity!!.packageName

            try {
                // The market scheme is handled by an installed store app and is tried before the
                // web address.
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=$appPackageName")
                    )
                )
            } catch (e: ActivityNotFoundException) {
                // No market app installed: open the store page in a browser instead
                startActivity(
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")
                    )
                )
            }
        }

        dialogContent.findViewById<View>(R.id.later).setOnClickListener {
            dialog.cancel()
        }

        // If no app can handle the send intent, the exception is swallowed and the already-closed
        // dialog is the only visible effect.
        dialogContent.findViewById<View>(R.id.talkToSupport).setOnClickListener {
            dialog.cancel()
            val intent = Intent(Intent.ACTION_SEND)
            intent.data = Uri.parse("mailto:support@mail.example")
            intent.type = "text/plain"
            // Setting the type clears the data, so pass the recipient explicitly
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
            intent.putExtra(Intent.EXTRA_SUBJECT, "PDF - Feedback")
            intent.putExtra(Intent.EXTRA_TEXT, "")
            try {
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
            }
        }

        dialogContent.findViewById<View>(R.id.noThanks).setOnClickListener {
            dialog.cancel()
        }

        return dialog
    }
}
