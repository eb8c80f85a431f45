package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.R
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * Shows message under the maintenance title. The defaults give the no-argument constructor that
 * the system uses to re-create the dialog after a rotation; that copy has neither message nor
 * listener, and the screen shows the notice again itself.
 */
class InfoDialog(private val message: String = "", private val listener: InfoDialogListener? = null) : DialogFragment() {

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        super.onCreateDialog(savedInstanceState)
        val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded)
        builder.setTitle(getString(R.string.maintenance))
        builder.setMessage(message)
        // Only this button calls dialogClosed. Closing the dialog any other way does not call it.
        builder.setPositiveButton(R.string.ok){ _, _ ->
            this.listener?.dialogClosed()
        }
        return builder.create()
    }

    interface InfoDialogListener {
        fun dialogClosed()
    }
}
