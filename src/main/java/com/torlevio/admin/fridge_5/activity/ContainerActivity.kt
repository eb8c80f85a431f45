/*
 * Shows the containers of the active storage as a list and lets the user open, rename, delete or
 * add one. `onCreate` builds the adapter from `StorageData.storage.items` before calling
 * `initView`, because the base class wires listeners onto that adapter and then starts observing
 * the storage. Each snapshot the observer delivers goes to `handleDatabaseRawData`, which replaces
 * `StorageData.storage` and refreshes the list. Every edit changes `StorageData.storage` in place,
 * then calls `StorageData.update` and refreshes the adapter. The companion keeps the latest
 * instance so that `GoToMain` can be called from elsewhere.
 */
package com.torlevio.admin.fridge_5.activity

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.ModifyInputDialog
import com.torlevio.admin.fridge_5.dialog.NewItemDialog
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.torlevio.admin.fridge_5.model.User
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot

class ContainerActivity : ListActivity(), NewItemDialog.NewItemDialogListener {

    companion object {
        /**
         * Relies on `context` having been set by a `ContainerActivity.onCreate`; if none has run,
         * the `!!` throws. The "previous" extra marks this screen as the caller.
         */
        fun GoToMain() {
            val i = Intent(context, MainActivity::class.java)
            i.putExtra("previous", "container")
            context!!.startActivity (i)
        }

        @SuppressLint("StaticFieldLeak")
        var context : Context? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_container)
        setTitle(StorageData.activeName)

        FirebaseAnalytics.getInstance(this)
        val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
        // The adapter must be assigned before `initView`, since `initRecyclerView` reads the
        // lateinit `adapter` and would throw if it were unset.
        adapter =
            DataAdapter(this, StorageData.storage.items)
        ContainerActivity.context = this

        initView(recyclerView)

        // Categories are observed separately from the storage; null values are skipped, and each
        // non-null snapshot overwrites `StorageData.categories`.
        ViewModelProviders.of(this).get(HotStockViewModel::class.java).getCategories()
            .observe(this, {
                if (it != null)
                    StorageData.categories = FireBaseDataFormatter(it).getValues()
            })
    }

    override fun handleDatabaseRawData(dataSnapshot: DataSnapshot) {
        val formatter = FireBaseDataFormatter(dataSnapshot)
        // `getStorage()` is nullable, so a snapshot the formatter cannot turn into a storage
        // throws here rather than leaving stale data.
        StorageData.storage = formatter.getStorage()!!
        adapter.updateData(StorageData.storage.items)
    }

    override fun handleAddButton() {
        NewItemDialog(this).show(supportFragmentManager, "NewItemDialog")
    }

    override fun onItemClick(view: View, position: Int) {
        // The index is stored in `StorageData` before `BracketActivity` starts.
        StorageData.selectedContainer = position
        startActivity(Intent(this, BracketActivity::class.java))
    }

    override fun onItemLongCLick(view: View?, position: Int) {
        // `position` indexes `StorageData.storage.containers`, and the listeners below keep the
        // value from the long-click. A rename writes the new name into that container, then
        // persists and refreshes.
        ModifyInputDialog("Fridge name", "", StorageData.storage.containers[position].name, object : ModifyInputDialog.ModifyInputDialogListener {
            override fun dialogModify(input: String) {
                StorageData.storage.containers[position].name = input
                StorageData.update(this@ContainerActivity)
                adapter.updateData(StorageData.storage.items)
            }

            override fun dialogDelete() {
                val conf =
                    ConfirmDialog(getString(R.string.confirm), getString(R.string.are_you_sure), object : ConfirmDialog.ConfirmDialogListener {
                        override fun dialogConfirmed() {
                            // Removing shifts later containers down by one; for example, deleting
                            // index 1 of 3 moves the old index 2 to index 1.
                            StorageData.storage.containers.removeAt(position)
                            StorageData.update(this@ContainerActivity)
                            adapter.updateData(StorageData.storage.items)
                        }

                        override fun dialogCancelled() {

                        }
                    })
                conf.show(supportFragmentManager, "ConfirmDialog")
            }

            override fun dialogCancelled() {

            }
        }).show(supportFragmentManager, "InputDialog")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater = menuInflater
        inflater.inflate(R.menu.mainmenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.categories -> {
                startActivity(Intent(this, CategoryActivity::class.java))
            }
            R.id.storages -> {
                val i = Intent(this, StoragesActivity::class.java)
                // `ListActivity` reads `activeKey` to choose which storage to observe, so it is
                // cleared before the storages list opens.
                StorageData.activeKey = null
                i.putExtra("previous", "container")
                startActivity (i)
            }
            R.id.properties -> {
                startActivity(Intent(this, PropertiesActivity::class.java))
            }
            R.id.logout -> {
                User.signOut()
            }
            R.id.search -> startActivity(Intent(this, SearchActivity::class.java))
        }
        // Every selection, handled or not, still falls through to the superclass result.
        return super.onOptionsItemSelected(item)
    }

    /**
     * Wraps the new item in a fresh `Bracket` inside a fresh `Container`. For example, container
     * "A", bracket "top" and item "milk" give `Container("A")` holding `Bracket("top")` holding
     * "milk", which is added to the storage, persisted and shown.
     */
    override fun dialogAddItem(newItem: ItemLocation) {
        val container = Container(newItem.container)
        val bracket = Bracket(newItem.bracket)
        bracket.add(newItem.item)
        container.add(bracket)
        StorageData.storage.add(container)
        StorageData.update(this)
        adapter.updateData(StorageData.storage.items)
    }

    override fun dialogCancelled() {
        
    }
}
