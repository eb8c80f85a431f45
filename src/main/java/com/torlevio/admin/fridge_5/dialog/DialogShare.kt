/*
 * Collects an email, a name and an access level, then shares with the account registered under
 * that email. onCreateDialog inflates the layout and binds the views. initView then links the
 * chips so that a higher level always includes the lower ones. shareButtonHandler looks up the
 * account through HotStockViewModel and calls the FireBaseDataSetter method that matches the
 * chosen level. Both setup methods are open and must run after the views are bound.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.Dialog
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.FireBaseDataSetter
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.google.android.material.chip.Chip
import com.google.android.material.dialog.MaterialAlertDialogBuilder

open class DialogShare : DialogFragment() {
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {

        val builder = MaterialAlertDialogBuilder(requireActivity(), R.style.MaterialAlertDialog_rounded)
        val inflater = requireActivity().layoutInflater

        val view = inflater.inflate(R.layout.dialog_share,null)

        builder.setView(view)

        // The views are bound before initView and shareButtonHandler run, because both read these
        // lateinit fields; initView reads them at once, so calling it earlier would throw
        // UninitializedPropertyAccessException.
        chRead = view.findViewById(R.id.chRead)
        chWrite = view.findViewById(R.id.chWrite)
        chOwner = view.findViewById(R.id.chOwner)
        etEmail = view.findViewById(R.id.etEmail)
        etName= view.findViewById(R.id.etName)
        btnShare = view.findViewById(R.id.btnShare)

        initView()
        shareButtonHandler()

        return builder.create()
    }
    lateinit var etEmail: EditText
    private lateinit var etName: EditText
    private lateinit var btnShare: Button
    private lateinit var chRead:Chip
    private lateinit var chWrite:Chip
    private lateinit var chOwner:Chip

    open fun initView(){
        chRead.isChecked = true
        // Read cannot be turned off, because a click on its chip checks it again, so every share
        // includes read.
        chRead.setOnClickListener { chRead.isChecked = true }
        chWrite.setOnClickListener {
            if (chWrite.isChecked){
                chRead.isChecked = true
            }
            // Unchecking write while owner is on is undone, so owner, write and read all stay
            // checked, since owner implies write.
            if (!chWrite.isChecked && chOwner.isChecked){
                chRead.isChecked = true
                chWrite.isChecked = true
            }
        }
        chOwner.setOnClickListener {
            // Checking owner also checks write and read; unchecking it leaves them as they are.
            if (chOwner.isChecked) {
                chRead.isChecked = true
                chWrite.isChecked = true
            }
        }
    }

    open fun shareButtonHandler(){
        btnShare.setOnClickListener {

            val email = etEmail.text.toString()
            val name = etName.text.toString()
            val read = chRead.isChecked
            val write = chWrite.isChecked
            val owner = chOwner.isChecked

            val model = ViewModelProviders.of(requireActivity()).get(HotStockViewModel::class.java)
            // Looks up the account registered under the entered email. A null result does nothing.
            // The lookup lives as long as this dialog, so it ends when the dialog is closed.
            model.getUid(email).observe(this, Observer{
                if(it != null){
                    val setter = FireBaseDataSetter()
                    val uid = FireBaseDataFormatter(it).getUid()

                // A uid of length 0 or 1 counts as no registered account: it only shows a toast,
                // and the dialog stays open.
                if(uid.length>1) {
                    // Only the highest level is sent. All three chips give owner, read and write
                    // give write, and because read is always on, anything else gives read.
                    if (read && write&&owner) {
                        setter.shareForOwner(uid,etEmail.text.toString(),context,name)
                        this.dismiss()
                    } else if (read && write) {
                        setter.shareForWrite(uid,etEmail.text.toString(),context,name)
                        this.dismiss()
                    } else {
                        setter.shareForRead(uid,etEmail.text.toString(),context,name)
                        this.dismiss()
                    }
                }else{
                    Toast.makeText(context,R.string.no_registration,Toast.LENGTH_LONG).show()
                }
            }

            })

        }
    }
}
