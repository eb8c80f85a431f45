/*
 * Holds the setup shared by list screens. A subclass assigns `adapter` and then calls `initView`,
 * which attaches the click listeners, starts the storage observer and hooks the add button to
 * `handleAddButton`. Non-null storage snapshots from `HotStockViewModel` go to the subclass
 * through `handleDatabaseRawData`.
 */
package com.torlevio.admin.fridge_5.activity

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.database.DataSnapshot

// Base class for list screens: sets up the recycler view, the add button and the storage observer
abstract class ListActivity : AppCompatActivity(), DataAdapter.ItemClickListener, DataAdapter.ItemLongClickListener {

    /**
     * Lateinit, so every subclass must assign it before `initView` runs.
     */
    protected lateinit var adapter: DataAdapter

    protected fun initView(recyclerView: RecyclerView) {
        initRecyclerView(recyclerView)
        firebaseHandler()
        findViewById<FloatingActionButton>(R.id.btnAdd).setOnClickListener { handleAddButton() }
    }

    private fun initRecyclerView(recyclerView: RecyclerView) {
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The activity itself receives both click kinds, through the `DataAdapter` listener
        // interfaces it implements.
        adapter.setClickListener(this)
        adapter.setLongClickListener(this)
        adapter.notifyDataSetChanged()
        recyclerView.adapter = adapter
    }

    abstract fun handleAddButton()

    private fun firebaseHandler() {
        // `activeKey` is read once, when observing starts, so changing it later does not switch
        // storages. The observation is tied to this activity's lifecycle.
        ViewModelProviders.of(this).get(HotStockViewModel::class.java).getStorage(StorageData.activeKey).observe(this, {
            if (it != null)
                handleDatabaseRawData(it)
        })
    }


    abstract fun handleDatabaseRawData(dataSnapshot : DataSnapshot)
}
