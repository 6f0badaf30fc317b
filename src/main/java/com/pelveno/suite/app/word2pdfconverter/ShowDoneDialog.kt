/*
 * Builds and shows a success dialog for the converted files, taking strings from the task's
 * context and running the user checks on the handler's activity.
 */
package com.pelveno.suite.app.word2pdfconverter

import cn.pedant.SweetAlert.SweetAlertDialog

import com.pelveno.suite.app.word2pdfconverter.extensions.isNotPremiumUser
import com.pelveno.suite.app.word2pdfconverter.extensions.isSeventhDayOfWeek

import java.io.File

class ShowDoneDialog(val outer: ConvertedFilesHandler, val files: ArrayList<File>) : () -> Unit {

    override fun invoke() {


        val doneDialog = SweetAlertDialog(outer.task.context, SweetAlertDialog.SUCCESS_TYPE)
                .setTitleText(outer.task.context.getString(R.string.done))
                .setContentText(outer.task.context.getString(R.string.conversion_done))
                .setConfirmText(outer.task.context.getString(R.string.ok))
                .setConfirmClickListener(DoneConfirmListener(this))

        // The show listener is attached only for users who are not premium and only when it is not
        // the seventh day of the week.
        if (outer.activity.isNotPremiumUser() && !outer.activity.isSeventhDayOfWeek()) {
            doneDialog.setOnShowListener(DialogShowListener(this))
        }

        // Back presses and outside taps cannot dismiss the dialog.
        doneDialog.setCancelable(false)
        doneDialog.show()
    }

}
