/*
 * Asks for one line of text and passes it to a listener: OK sends the typed text to dialogAdd and
 * Cancel calls dialogCancelled.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class NewInputDialog(title: String, message: String, private val listener: NewInputDialogListener) : InputDialog(title, message) {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The dialog returned by the base class is discarded; the one built by initView is
        // returned instead.
        super.onCreateDialog(savedInstanceState)
        return initView()
    }

    override fun handleButtons(builder: MaterialAlertDialogBuilder) {
        builder.setPositiveButton(R.string.ok) { _: DialogInterface?, _: Int ->
            listener.dialogAdd(etInput!!.text.toString())
        }.setNeutralButton(R.string.cancel, DialogInterface.OnClickListener { _, _ ->
            listener.dialogCancelled()
        })
    }

    interface NewInputDialogListener {
        fun dialogCancelled()
        fun dialogAdd(input: String)
    }
}
