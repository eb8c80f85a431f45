/*
 * Lists the active container of StorageData and lets the user open, rename, delete or add entries,
 * writing each change back through StorageData.update. A new database snapshot replaces the whole
 * of StorageData.storage before the list is redrawn, so edits act on the shared singleton and not
 * on local copies. Each list position is used as an index into activeContainer.brackets, and a
 * click stores it in StorageData.selectedBracket before ItemActivity starts. Renames and deletes
 * run from nested dialog callbacks that capture the tapped position.
 */
package com.torlevio.admin.fridge_5.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View

import androidx.recyclerview.widget.RecyclerView

import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.ModifyInputDialog
import com.torlevio.admin.fridge_5.dialog.NewItemDialog
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot

class BracketActivity : ListActivity(), NewItemDialog.NewItemDialogListener {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bracket)
        // activeContainer indexes storage.containers with selectedContainer, so that index must
        // already be valid or this line throws.
        title = StorageData.activeContainer.name
        Log.d("TITLE", StorageData.activeContainer.name)

        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics.getInstance(this)

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        adapter = DataAdapter(this, StorageData.activeContainer.items)
        // The !! throws if the layout has no view with id recyclerView.
        super.initView(recyclerView!!)
    }

    override fun handleDatabaseRawData(dataSnapshot: DataSnapshot) {
        val fireBaseDataFormatter = FireBaseDataFormatter(dataSnapshot)
        // The !! throws when the formatter returns null; otherwise the shared storage is swapped
        // wholesale, so any unsaved edit held in it is lost.
        StorageData.storage = fireBaseDataFormatter.getStorage()!!

        adapter.updateData(StorageData.activeContainer.items)
    }

    override fun onItemClick(view: View, position: Int) {

        val intent = Intent(this, ItemActivity::class.java)
        // StorageData.activeBracket reads selectedBracket, so it is set before the next screen
        // starts.
        StorageData.selectedBracket = position
        startActivity(intent)

    }

    override fun onItemLongCLick(view: View?, position: Int) {

        // rename the shelf, or delete it after confirmation
        val renameDialog = ModifyInputDialog(
            "Shelf name",
            "",
            StorageData.activeContainer.brackets[position].name,
            object : ModifyInputDialog.ModifyInputDialogListener {
                override fun dialogModify(input: String) {
                    StorageData.activeContainer.brackets[position].name = input
                    StorageData.update(this@BracketActivity)
                    adapter.updateData(StorageData.activeContainer.items)
                }

                override fun dialogDelete() {
                    val confirmDialog = ConfirmDialog(getString(R.string.confirm),
                        getString(R.string.are_you_sure),
                        object : ConfirmDialog.ConfirmDialogListener {
                            override fun dialogConfirmed() {
                                // The position was captured at long-click time; the removal is
                                // then pushed to the database and the list redrawn.
                                StorageData.activeContainer.remove(position)
                                StorageData.update(this@BracketActivity)
                                adapter.updateData(StorageData.activeContainer.items)
                            }

                            override fun dialogCancelled() {
                            }
                        })
                    confirmDialog.show(supportFragmentManager, "ConfirmDialog")

                }
                override fun dialogCancelled() {
                }
            })

        renameDialog.show(supportFragmentManager, "InputDialog")
    }

    override fun dialogAddItem(newItem: ItemLocation) {
        val container = Container(newItem.container)
        val bracket = Bracket(newItem.bracket)
        bracket.add(newItem.item)
        container.add(bracket)
        // A new Container named after the dialog's choice, holding one bracket with the new item,
        // is passed to Storage.add, which decides how it joins the existing containers.
        StorageData.storage.add(container)
        StorageData.update(this)
        adapter.updateData(StorageData.activeContainer.items)
    }

    override fun dialogCancelled() {
    }

    override fun handleAddButton() {
        val dialog = NewItemDialog(this, StorageData.activeContainer.name)
        dialog.show(supportFragmentManager, "NewItemDialog")
    }

}
