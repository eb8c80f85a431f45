/*
 * Lets the user change the access level of one share, using three chips that stack as Read, Read
 * plus Write, and Read plus Write plus Owner. onCreateDialog inflates the layout and binds the
 * chips and the name field. It then calls initView, which presets the chips from
 * PropertiesActivity.permission and adds click listeners that keep the levels nested, and
 * buttonHandler, which adds the buttons. The positive button sends the highest checked level to
 * FireBaseDataSetter, or removes the share when Read is off.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.FireBaseDataSetter
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.activity.PropertiesActivity
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder

/**
 * uid names the share that the positive button updates or removes.
 */
class DialogShareUpdate(private val uid: String) : DialogFragment() {
    private lateinit var etName: EditText
    private lateinit var chRead: Chip
    private lateinit var chWrite: Chip
    private lateinit var chOwner: Chip

    override fun onCreateDialog(savedInstanceState: Bundle?) : Dialog {
        val builder =
            MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded)
        val layoutInflater = requireActivity().layoutInflater
        val view = layoutInflater.inflate(R.layout.dialog_share_update, null)
        builder.setView(view)

        chRead = view.findViewById(R.id.chRead)
        chWrite = view.findViewById(R.id.chWrite)
        chOwner = view.findViewById(R.id.chOwner)
        etName = view.findViewById(R.id.etName)
        // Both calls read the lateinit chip and text fields, so they must run after the
        // findViewById lines above.
        initView()
        buttonHandler(builder)

        return builder.create()
    }

    private fun initView() {
        // init settings depending on the permissions
        when(PropertiesActivity.permission) {
            "Write" -> {
                chOwner.isChecked = false
                chWrite.isChecked = true
                chRead.isChecked = true
            }
            "Read" -> {
                chOwner.isChecked = false
                chWrite.isChecked = false
                chRead.isChecked = true
            }
            "Owner" -> {
                chOwner.isChecked = true
                chWrite.isChecked = true
                chRead.isChecked = true
            }
        }
        // Read is forced on after the presets, so a permission value that matches no case still
        // opens with Read checked.
        chRead.isChecked = true
        // add handler for chip group
        chRead.setOnClickListener {
            if (!chRead.isChecked) {
                chRead.isChecked = false
                chWrite.isChecked = false
                chOwner.isChecked = false
            }
        }
        // Checking Write also checks Read. Unchecking Write while Owner is on drops to read-only:
        // Owner is cleared and Read stays checked.
        chWrite.setOnClickListener {
            if (chWrite.isChecked){
                chRead.isChecked = true
            }
            if (!chWrite.isChecked){
                if (chOwner.isChecked){
                    chRead.isChecked = true
                    chWrite.isChecked = false
                    chOwner.isChecked = false
                }
            }
        }
        // Checking Owner also checks Write and Read; unchecking it leaves the other two as they
        // are.
        chOwner.setOnClickListener {
            if (chOwner.isChecked){
                chRead.isChecked = true
                chWrite.isChecked = true
                chRead.isChecked = true
            }
        }
    }

    private fun buttonHandler(builder: MaterialAlertDialogBuilder) {
        // add positive button
        builder.setPositiveButton(R.string.modify){ _, _ ->
            // get the data from the layout
            val name = etName.text.toString()
            val read = chRead.isChecked
            val write = chWrite.isChecked
            val owner = chOwner.isChecked

            val fireBaseDataSetter = FireBaseDataSetter()

            // decide which type of share the user selected
            if (read && write && owner) {
                fireBaseDataSetter.shareForOwner(uid, null, context, name)
                dismiss()
            } else if (read && write) {
                fireBaseDataSetter.shareForWrite(uid, null, context, name)
                dismiss()
            } else if (read) {
                fireBaseDataSetter.shareForRead(uid, null, context, name)
                dismiss()
            } else {
                fireBaseDataSetter.removeShare(context, uid)
                dismiss()
            }
        }
        builder.setNeutralButton(R.string.cancel, null)
        // This removes the share for PropertiesActivity.clicked_uid, and the dialog closes on its
        // own after the click.
        builder.setNegativeButton(R.string.remove){ _, _ ->
            FireBaseDataSetter().removeShare(context, PropertiesActivity.clicked_uid)
        }
    }
}
