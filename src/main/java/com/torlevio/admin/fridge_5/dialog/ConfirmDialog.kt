/*
 * Shows a confirmation with the given title and message, and tells the listener passed to the
 * constructor whether the user confirmed or cancelled. The dialog is built once in onCreateDialog
 * from the constructor values, and the listener is the only way the result leaves it.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class ConfirmDialog(private val title:String, private val message:String, private val listener:ConfirmDialogListener)
    :DialogFragment()  {


    interface ConfirmDialogListener{
        fun dialogConfirmed()
        fun dialogCancelled()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)


        return initView()
    }

    private fun initView(): AlertDialog {
        return MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded).apply {
            setTitle(title)
            setMessage(message)
            // AlertDialog closes itself after either button's handler runs, so the listener does
            // not need to dismiss it.
            setPositiveButton(R.string.yes){ _, id ->
                this@ConfirmDialog.listener.dialogConfirmed()
            }
            setNeutralButton(R.string.cancel) { _, id ->
                this@ConfirmDialog.listener.dialogCancelled()
            }
        }.create()
    }
}
