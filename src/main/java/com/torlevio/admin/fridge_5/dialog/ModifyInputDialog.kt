/*
 * Shows an input dialog whose text field is prefilled with oldValue, with three buttons that
 * forward to the listener: OK passes the edited text to dialogModify, Delete calls dialogDelete
 * and Cancel calls dialogCancelled.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Input dialog prefilled with an existing value, offering to save the
 * modified value, delete it or cancel.
 */
internal class ModifyInputDialog(
    title: String,
    message: String,
    private val oldValue: String,
    private val listener: ModifyInputDialogListener
) : InputDialog(title, message) {

    interface ModifyInputDialogListener {
        fun dialogModify(input: String)
        fun dialogCancelled()
        fun dialogDelete()
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val dialog = initView()
        // Filled after initView so the returned dialog opens with the old value in the field.
        etInput!!.setText(oldValue)
        return dialog
    }

    override fun handleButtons(
        builder: MaterialAlertDialogBuilder
    ) {
        // The text is read when OK is pressed, so it carries any edits made to the prefilled
        // value.
        builder.setPositiveButton(
            R.string.ok
        ) { _: DialogInterface?, _: Int ->
            listener.dialogModify(
                etInput!!.text.toString()
            )
        }
        builder.setNegativeButton(
            R.string.delete
        ) { _: DialogInterface?, _: Int ->
            listener.dialogDelete()
        }
        builder.setNeutralButton(
            R.string.cancel
        ) { _: DialogInterface?, _: Int ->
            listener.dialogCancelled()
        }
    }
}
