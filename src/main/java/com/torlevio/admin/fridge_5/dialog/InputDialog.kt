/*
 * Base for dialogs that ask for one line of text under a given title and message. A subclass calls
 * initView, which inflates the input layout, binds etInput and then passes the builder to
 * handleButtons so the subclass can add its buttons before the dialog is built.
 */
package com.torlevio.admin.fridge_5.dialog

import android.annotation.SuppressLint
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

abstract class InputDialog(private val title: String, private val message: String) : DialogFragment() {
    protected var etInput: EditText? = null

    protected fun initView() : AlertDialog {
        val builder =
            MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded)
        val layoutInflater = requireActivity().layoutInflater
        @SuppressLint("InflateParams")
        val view = layoutInflater.inflate(R.layout.dialog_input, null)
        builder.setView(view)

        builder.setTitle(title)
        builder.setMessage(message)

        etInput = view.findViewById(R.id.etInput)
        // etInput is already bound here, so button listeners added in handleButtons can read it.
        handleButtons(builder)

        return builder.create()
    }

    abstract fun handleButtons(builder: MaterialAlertDialogBuilder)
}
