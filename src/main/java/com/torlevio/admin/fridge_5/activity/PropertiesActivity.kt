/*
 * Shows the people a storage is shared with in three lists, Owner, Write and Read, and lets the
 * current user change a share, delete the storage or leave it. Three LiveData streams from
 * HotStockViewModel each refill one raw list, and every update calls sort(), which rebuilds the
 * displayed lists so a name appears only under its highest permission. Only the Read snapshot
 * refreshes the uid and name table, and onItemClick uses that table to turn a clicked name into a
 * uid. The click results go into companion fields before the update dialog opens. Delete and Quit
 * each ask for confirmation first, then call FireBaseDataSetter and open StoragesActivity.
 */
package com.torlevio.admin.fridge_5.activity

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.FireBaseDataSetter
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.adapter.DataAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.DialogShare
import com.torlevio.admin.fridge_5.dialog.DialogShareUpdate
import com.torlevio.admin.fridge_5.model.User
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot

// Activity showing the users a storage is shared with, grouped by permission
class PropertiesActivity : AppCompatActivity(), DataAdapter.ItemClickListener {

    /**
     * Public static state, shared by every instance and outliving the screen. onItemClick
     * overwrites these on each click.
     */
    companion object {
        var context: Context? = null
        var clicked_name: String? = ""
        var clicked_uid: String? = ""
        /**
         * After a click this holds "Owner", "Write" or "Read", matching the list the row came
         * from.
         */
        var permission = ""
    }

    private lateinit var adapterOwner: DataAdapter
    private lateinit var adapterWrite: DataAdapter
    private lateinit var adapterRead: DataAdapter
    /**
     * These hold the values returned by getValues. onItemClick compares them with position 1 (the
     * name) of the entries in all.
     */
    private val owner = ArrayList<String>()       // holds owner
    private val write = ArrayList<String>()      // holds write permitted
    private val read = ArrayList<String>()       // holds read permitted

    // all entities' data (position 0: uid, position 1: name)
    private var all = ArrayList<Array<String>>()

    // lists displayed, each user only under its highest permission
    private val ownerSorted = ArrayList<String>()
    private val writeSorted = ArrayList<String>()
    private val readSorted = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_properties)

        //get Firebase Analytics instance
        FirebaseAnalytics.getInstance(this)

        title = getString(R.string.properties)
        // The application's context, for the share results' toasts, which may come after this
        // screen is gone; a static field holding the screen would keep it alive.
        context = applicationContext

        // OWNER
        val recyclerViewOwner = findViewById<RecyclerView>(R.id.recyclerViewOwner)
        recyclerViewOwner.layoutManager = LinearLayoutManager(context)
        // The adapter gets the sorted list, not the raw one, so it only ever shows what sort()
        // produced.
        adapterOwner = DataAdapter(this, ownerSorted)
        adapterOwner.setClickListener(this)
        adapterOwner.notifyDataSetChanged()
        recyclerViewOwner.adapter = adapterOwner

        // update fridgeModel and set Observer
        val fridgeModel = ViewModelProviders.of(this).get(HotStockViewModel::class.java)
        val liveOwner = fridgeModel.getPermissionOwner()
        // The observer follows this activity's lifecycle and ignores null snapshots. Because
        // sort() runs after every stream's update, a list that has not arrived yet counts as
        // empty. For example, before the owner data comes, a name in both Write and Owner is shown
        // under Write.
        liveOwner.observe(this, { dataSnapshot: DataSnapshot? ->
            dataSnapshot?.let {

                val f = FireBaseDataFormatter(dataSnapshot)

                // refresh all data
                owner.clear()
                owner.addAll(f.getValues())
                adapterOwner.notifyDataSetChanged()

                sort()
            }
        })

        // WRITE
        val recyclerViewWrite = findViewById<RecyclerView>(R.id.recyclerViewWrite)
        recyclerViewWrite.layoutManager = LinearLayoutManager(context)
        adapterWrite = DataAdapter(this, writeSorted)
        adapterWrite.setClickListener(this)
        adapterWrite.notifyDataSetChanged()
        recyclerViewWrite.adapter = adapterWrite

        // update fridgeModel and set Observer
        val liveWrite = fridgeModel.getPermissionWrite()
        liveWrite.observe(this, { dataSnapshot: DataSnapshot? ->
            dataSnapshot?.let {

                val f = FireBaseDataFormatter(dataSnapshot)

                // refresh all data
                write.clear()
                write.addAll(f.getValues())
                adapterWrite.notifyDataSetChanged()

                sort()
            }
        })

        // READ
        val recyclerViewRead = findViewById<RecyclerView>(R.id.recyclerViewRead)
        recyclerViewRead.layoutManager = LinearLayoutManager(context)
        adapterRead = DataAdapter(this, readSorted)
        adapterRead.setClickListener(this)
        adapterRead.notifyDataSetChanged()
        recyclerViewRead.adapter = adapterRead

        // update fridgeModel and set Observer
        val liveRead = fridgeModel.getPermissionRead()
        liveRead.observe(this, { dataSnapshot: DataSnapshot? ->
            dataSnapshot?.let {

                val f = FireBaseDataFormatter(dataSnapshot)
                // Only the Read snapshot replaces all. A name that is missing from the latest Read
                // data cannot be resolved to a uid in onItemClick.
                all = f.getAllData()

                // refresh all data
                read.clear()
                read.addAll(f.getValues())
                adapterRead.notifyDataSetChanged()

                sort()
            }
        })

        // listener of Share button
        findViewById<Button>(R.id.btnShare).setOnClickListener { openDialog() }

        // listener of Delete button
        findViewById<Button>(R.id.btnDelete).setOnClickListener {
            val title = getString(R.string.confirm)
            val message = getString(R.string.are_you_sure)
            val listener = object : ConfirmDialog.ConfirmDialogListener {
                override fun dialogConfirmed() {
                    delete()
                }
                override fun dialogCancelled() {
                }
            }
            // Only confirming calls delete(). Cancelling does nothing, so the storage stays as it
            // is.
            val popUp = ConfirmDialog(title, message, listener)
            popUp.show(supportFragmentManager, "ConfirmDialog")
        }

        // listener of Quit button
        findViewById<Button>(R.id.btnQuit).setOnClickListener {
            val title = getString(R.string.confirm)
            val message = getString(R.string.are_you_sure)
            val listener = object : ConfirmDialog.ConfirmDialogListener {
                override fun dialogConfirmed() {
                    quit()
                }
                override fun dialogCancelled() {
                }
            }
            val popUp = ConfirmDialog(title, message, listener)
            popUp.show(supportFragmentManager, "ConfirmDialog")
        }
    }

    // open the share dialog
    private fun openDialog() {
        val dialog = DialogShare()
        dialog.show(supportFragmentManager, "DialogShare")
    }

    // open the dialog for updating the clicked user's share
    private fun openDialogUpdate(uid: String) {
        val dialog = DialogShareUpdate(uid)
        dialog.show(supportFragmentManager, "DialogShareUpdate")
    }

    // sort data to be displayed in recyclerview
    private fun sort() {

        // The lists are rebuilt from scratch each time, so a user's permission can move between
        // lists. Owner wins over Write, and Write wins over Read. Example: owner [A], write [A,
        // B], read [A, B, C] gives ownerSorted [A], writeSorted [B], readSorted [C]. Duplicates
        // inside one raw list are not removed.
        ownerSorted.clear()
        writeSorted.clear()
        readSorted.clear()

        ownerSorted.addAll(owner)

        for (element in write) {
            if (!owner.contains(element)) {
                writeSorted.add(element)
            }
        }
        for (element in read) {
            if (!owner.contains(element) && !write.contains(element)) {
                readSorted.add(element)
            }
        }

        adapterOwner.notifyDataSetChanged()
        adapterWrite.notifyDataSetChanged()
        adapterRead.notifyDataSetChanged()

        adapterOwner.updateData(ownerSorted)
        adapterWrite.updateData(writeSorted)
        adapterRead.updateData(readSorted)
    }

    override fun onItemClick(view: View, position: Int) {
        // The row's parent is the RecyclerView, and its toString text contains the view's id name,
        // which picks the list the position indexes into. If no name matches, clicked_name and
        // permission keep the values from the previous click.
        val parent = view.parent.toString()
        when {
            parent.contains("recyclerViewOwner") -> {
                clicked_name = ownerSorted[position]
                permission = "Owner"
            }
            parent.contains("recyclerViewWrite") -> {
                clicked_name = writeSorted[position]
                permission = "Write"
            }
            parent.contains("recyclerViewRead") -> {
                clicked_name = readSorted[position]
                permission = "Read"
            }
        }
        // This is a match by name, not by uid. If two entries share a name, the last one wins. If
        // none matches, clicked_uid keeps its previous value, which starts as "". openDialogUpdate
        // then receives that value.
        for (element in all) {
            if (element[1] == clicked_name) {
                clicked_uid = element[0]
            }
        }
        Log.i("clicked_name", clicked_name!!)
        Log.i("clicked_uid", clicked_uid!!)

        openDialogUpdate(clicked_uid!!)
    }

    // method for deleting the storage
    fun delete() {
        // deleteStorage takes no arguments, so the storage it acts on is decided inside
        // FireBaseDataSetter. Navigation follows at once, without waiting for a result.
        val setter = FireBaseDataSetter()
        setter.deleteStorage()

        // The "previous" extra is set to "container" for StoragesActivity. This activity is not
        // finished here, so it stays on the back stack.
        val intent = Intent(this, StoragesActivity::class.java)
        intent.putExtra("previous", "container")
        startActivity(intent)
    }

    // method for removing current user from shares
    fun quit() {
        val setter = FireBaseDataSetter()
        // This removes the signed-in user's own share, using the uid from User.getUID(). The
        // activity is passed in as the first argument.
        setter.removeShare(this, User.getUID())

        val intent = Intent(this, StoragesActivity::class.java)
        intent.putExtra("previous", "container")
        startActivity(intent)
    }
}
