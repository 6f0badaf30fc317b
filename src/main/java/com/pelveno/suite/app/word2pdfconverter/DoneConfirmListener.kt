package com.pelveno.suite.app.word2pdfconverter

import android.content.Intent
import android.preference.PreferenceManager
import cn.pedant.SweetAlert.SweetAlertDialog

/**
 * Closes the done dialog, asks for the rate dialog on the next visit of the main screen, and
 * replaces the conversion screen by the done screen with the converted files.
 */
class DoneConfirmListener(val outer: ShowDoneDialog) : SweetAlertDialog.OnSweetClickListener {

    override fun onClick(dialog: SweetAlertDialog) {
        dialog.dismiss()

        val activity = outer.outer.activity
        PreferenceManager.getDefaultSharedPreferences(activity)
            .edit()
            .putBoolean(activity.getString(R.string.must_show_rate_dialog_key), true)
            .apply()

        activity.startActivity(
            Intent(activity, ConversionDoneActivity::class.java)
                .putExtra(ConversionDoneActivity.ARG_FILES, outer.files)
        )
        activity.finish()
    }
}
