package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shows message under the maintenance title.
 */
class InfoDialog(private val message: String, private val listener: InfoDialogListener) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded)
        builder.setTitle(getString(R.string.maintenance))
        builder.setMessage(message)
        // Only this button calls dialogClosed. Closing the dialog any other way does not call it.
        builder.setPositiveButton(R.string.ok){ _, _ ->
            this.listener.dialogClosed()
        }
        return builder.create()
    }

    interface InfoDialogListener {
        fun dialogClosed()
    }
}
