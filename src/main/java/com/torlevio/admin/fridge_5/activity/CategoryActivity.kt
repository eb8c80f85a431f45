/*
 * Shows the category names of the active storage and edits them in place in
 * StorageData.categories. Each add, rename or delete changes that shared list, sends the whole
 * list through StorageData.updateCategory, and then redraws the adapter. Database snapshots are
 * ignored here, so the screen only reflects the in-memory list.
 */
package com.torlevio.admin.fridge_5.activity

import android.os.Bundle
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.ModifyInputDialog
import com.torlevio.admin.fridge_5.dialog.NewInputDialog
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot

class CategoryActivity : ListActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category)
        title = getString(R.string.category)

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // The adapter gets the shared categories list itself, and every change passes it again
        // through updateData.
        adapter = DataAdapter(this, StorageData.categories)
        super.initView(recyclerView!!)

    }

    /**
     * Left empty, so incoming snapshots never refresh the list shown here.
     */
    override fun handleDatabaseRawData(dataSnapshot: DataSnapshot) {

    }

    override fun onItemClick(view: View, position: Int) {
        modifyItem(position)
    }

    /**
     * A long click does the same as a plain click: both open the edit dialog.
     */
    override fun onItemLongCLick(view: View?, position: Int) {
        modifyItem(position)
    }

    /**
     * Opens a dialog prefilled with the category at position; the index is captured, so a later
     * rename or delete acts on that slot, for example renaming position 1 of [Milk, Meat, Fruit]
     * to Fish gives [Milk, Fish, Fruit].
     */
    private fun modifyItem(position: Int) {

        val dialog= ModifyInputDialog(getString(R.string.category),  "",
            StorageData.categories[position],
            object : ModifyInputDialog.ModifyInputDialogListener {
                override fun dialogModify(input: String) {
                    StorageData.categories[position] = input
                    StorageData.updateCategory()
                    adapter.updateData(StorageData.categories)
                }

                override fun dialogDelete() {
                    val confirmDialog = ConfirmDialog(getString(R.string.confirm), getString(R.string.are_you_sure),
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun dialogConfirmed() {
                                // Deleting shifts later entries down, so removing position 1 from
                                // [Milk, Meat, Fruit] leaves [Milk, Fruit].
                                StorageData.categories.removeAt(position)
                                StorageData.updateCategory()
                                adapter.updateData(StorageData.categories)
                            }

                            override fun dialogCancelled() {
                            }
                        })
                    confirmDialog.show(supportFragmentManager, "ConfirmDialog")

                }

                override fun dialogCancelled() {
                }
            })
        dialog.show(supportFragmentManager, "ModifyInputDialog")
    }


    override fun handleAddButton() {

        val newDialog = NewInputDialog(
            getString(R.string.add_new_category),
            getString(R.string.add_new_category),
            object : NewInputDialog.NewInputDialogListener {
                override fun dialogAdd(input: String) {
                    // The input is appended with no check for duplicates or blank names.
                    StorageData.categories.add(input)
                    StorageData.updateCategory()
                    adapter.updateData(StorageData.categories)
                }

                override fun dialogCancelled() {
                }
            })
        newDialog.show(supportFragmentManager, "NewInputDialog")

    }


}
