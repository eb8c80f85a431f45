/*
 * Shows the items of the bracket held in StorageData.activeBracket as a list, and lets the user
 * add, edit, delete and sort them. onCreate builds the adapter on that bracket's items. It then
 * observes the server snapshot for StorageData.activeKey, which rebuilds StorageData.storage and
 * swaps in the matching bracket's list. Taps and the add button open dialogs whose callbacks
 * change the storage tree by container, bracket and item fields, then call StorageData.update and
 * refresh the adapter. The options menu sorts the shown list in place with an adjacent-swap sort,
 * and each descending order is the ascending one reversed.
 */
package com.torlevio.admin.fridge_5.activity

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.ItemAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.ModifyItemDialog
import com.torlevio.admin.fridge_5.dialog.NewItemDialog
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.Item
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import java.util.Collections
import java.util.Date
import java.util.Locale

/**
 * Acts as the click listener for the adapter and as the listener for both item dialogs, so every
 * list change starts from one of its own methods.
 */
class ItemActivity : AppCompatActivity(),
    ItemAdapter.ItemClickListener,
    NewItemDialog.NewItemDialogListener, ModifyItemDialog.ModifyItemDialogListener {

    /**
     * The sort functions reorder this list in place and onItemClick reads from it by position. The
     * server observer swaps it for the matching bracket's list. It starts as the list the adapter
     * is built on, so taps and sorts before the first snapshot act on the rows shown.
     */
    var items = StorageData.activeBracket.items

    /**
     * Assigned in onCreate before the server observer is registered, so the observer callback can
     * safely use it.
     */
    lateinit var adapter: ItemAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item)
        // The title is taken from the active bracket once and is not changed when a snapshot
        // arrives.
        setTitle(StorageData.activeBracket.name)

        FirebaseAnalytics.getInstance(this)
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // set up the RecyclerView
        recyclerView.layoutManager = LinearLayoutManager(this)
        adapter =
            ItemAdapter(
                this,
                StorageData.activeBracket.items
            )
        adapter.setClickListener(this)
        adapter.notifyDataSetChanged()
        recyclerView.adapter = adapter

        //Update data from server callback
        val model: HotStockViewModel =
            ViewModelProviders.of(this).get(HotStockViewModel::class.java)
        // LiveData delivers snapshots only while this activity is at least started, and drops the
        // observer when it is destroyed.
        model.getStorage(StorageData.activeKey)
            .observe(
                this,
                Observer<DataSnapshot?> { dataSnapshot ->
                    if (dataSnapshot != null) {
                        val formatter = FireBaseDataFormatter(dataSnapshot)
                        // The whole storage tree is replaced by each snapshot; the non-null
                        // assertion throws if the formatter yields no storage.
                        StorageData.storage = formatter.getStorage()!!
                        // Matching is by name at both levels and the loops do not break, so if
                        // several brackets share the names, the last one found is used. If none
                        // matches, items keeps its previous list.
                        for (container in StorageData.storage.containers) {
                            if (container.name == StorageData.activeContainer.name) {
                                for (bracket in container.brackets) {
                                    if (bracket.name == StorageData.activeBracket.name) {
                                        items = bracket.items
                                    }
                                }
                            }
                        }
                        // Runs even when no bracket matched, and then redraws the list that items
                        // already held.
                        adapter.updateData(items)
                    }
                })
        val btnAdd =
            findViewById<FloatingActionButton>(R.id.btnAdd)
        btnAdd.setOnClickListener(
            {
                // start dialog with container data
                val dialog: DialogFragment = NewItemDialog(
                    this,
                    StorageData.activeContainer.name,
                    StorageData.activeBracket.name
                )
                // The new-item dialog gets the active container and bracket names and reports back
                // through dialogAddItem.
                dialog.show(supportFragmentManager, "NewItemDialog")
            }
        )
    }

    // Click listener of item
    override fun onItemClick(view: View?, position: Int) {
        // Position indexes items, so items has to stay in the order the adapter shows; every sort
        // and the observer refresh the adapter after changing it.
        val modal: DialogFragment = ModifyItemDialog(
            this,
            items[position],
            StorageData.activeContainer.name,
            StorageData.activeBracket.name
        )
        modal.show(supportFragmentManager, "ModifyItemDialog")
    }

    // Modal interfaces
    override fun dialogModifyItem(oldItem : ItemLocation, newItem: ItemLocation) {
        // If no container or bracket matches, its index stays 0, so the first entry at that level
        // is used. An item that matches none is not removed.
        var containerIndex = 0
        for (i in 0 until StorageData.storage.containers.size) {
            if (StorageData.storage.containers[i].name == oldItem.container) {
                containerIndex = i
                break
            }
        }
        var bracketIndex = 0
        for (j in 0 until StorageData.storage.containers[containerIndex].brackets.size) {
            if (StorageData.storage.containers[containerIndex].brackets[j].name == oldItem.bracket) {
                bracketIndex = j
                break
            }
        }
        // -1 marks "not found"; unlike the container and bracket indexes, it has no fallback
        // entry.
        var itemIndex = -1
        for (k in 0 until StorageData.storage.containers[containerIndex].brackets[bracketIndex].items.size) {
            // An entry matches only if all six fields are equal, so only the first of several
            // identical entries is removed.
            if (StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].name == oldItem.item.name &&
                StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].category == oldItem.item.category &&
                StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].amount == oldItem.item.amount &&
                StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].unit == oldItem.item.unit &&
                StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].added == oldItem.item.added &&
                StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].expire == oldItem.item.expire
            ) {
                itemIndex = k
                break
            }
        }
        // Removal happens before the add below, so the tree never holds both the old and the new
        // version when update runs.
        if (itemIndex >= 0) StorageData.storage.containers[containerIndex].brackets[bracketIndex].remove(itemIndex)
        // The edited item is handed to storage.add wrapped in a one-item Container and Bracket
        // named after its new location. The old entry, if found, has been removed above, so a
        // changed location moves the item.
        val newContainer = Container(newItem.container)
        val newBracket = Bracket(newItem.bracket)
        newBracket.add(newItem.item)
        newContainer.add(newBracket)
        StorageData.storage.add(newContainer)
        // Called once, after both the removal and the add, so it sees the finished change.
        StorageData.update(this)
        adapter.notifyDataSetChanged()
    }

    /**
     * Deletion waits for confirmation; the same container, bracket and item lookup as in
     * dialogModifyItem runs only in dialogConfirmed.
     */
    override fun dialogDeleteItem(oldItem : ItemLocation) {
        val title: String = getString(R.string.confirm)
        val text: String = getString(R.string.are_you_sure)
        val modal: DialogFragment = ConfirmDialog(title, text, object : ConfirmDialog.ConfirmDialogListener {
            override fun dialogConfirmed() {
                // Falls back to index 0 for a container or bracket that matches no name, as in
                // dialogModifyItem.
                var containerIndex = 0
                for (i in 0 until StorageData.storage.containers.size) {
                    if (StorageData.storage.containers[i].name == oldItem.container) {
                        containerIndex = i
                        break
                    }
                }
                var bracketIndex = 0
                for (j in 0 until StorageData.storage.containers[containerIndex].brackets.size) {
                    if (StorageData.storage.containers[containerIndex].brackets[j].name == oldItem.bracket) {
                        bracketIndex = j
                        break
                    }
                }
                var itemIndex = -1
                for (k in 0 until StorageData.storage.containers[containerIndex].brackets[bracketIndex].items.size) {
                    if (StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].name == oldItem.item.name &&
                        StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].category == oldItem.item.category &&
                        StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].amount == oldItem.item.amount &&
                        StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].unit == oldItem.item.unit &&
                        StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].added == oldItem.item.added &&
                        StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[k].expire == oldItem.item.expire
                    ) {
                        itemIndex = k
                        break
                    }
                }
                if (itemIndex >= 0) StorageData.storage.containers[containerIndex].brackets[bracketIndex].remove(itemIndex)
                // this@ItemActivity is needed because plain this here is the anonymous listener
                // object.
                StorageData.update(this@ItemActivity)
                // The list is redrawn from the active bracket, not from items, after the entry is
                // gone.
                adapter.updateData(StorageData.activeBracket.items)
            }

            // Cancelling leaves the storage untouched.
            override fun dialogCancelled() {}
        })
        modal.show(supportFragmentManager, "ConfirmDialog")
    }

    /**
     * The item dialogs' own cancel does nothing here.
     */
    override fun dialogCancelled() {
    }

    /**
     * The new item is wrapped in a one-item Container and Bracket named after its chosen location
     * and handed to storage.add, the same way dialogModifyItem places an edited item.
     */
    override fun dialogAddItem(newItem: ItemLocation) {
        val newContainer = Container(newItem.container)
        val newBracket = Bracket(newItem.bracket)
        newBracket.add(newItem.item)
        newContainer.add(newBracket)
        StorageData.storage.add(newContainer)
        StorageData.update(this)
        adapter.updateData(StorageData.activeBracket.items)
    }

    // Menu
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflates the sort menu whose ids onOptionsItemSelected dispatches on.
        val inflater = menuInflater
        inflater.inflate(R.menu.itemmenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Ids not listed fall through with no sort; every path returns the superclass result.
        when (item.itemId) {
            R.id.nameasc -> {
                NameAsc()
            }
            R.id.namedesc -> {
                NameDesc()
            }
            R.id.addedasc -> {
                addedAsc()
            }
            R.id.addeddesc -> {
                addedDesc()
            }
            R.id.amountasc -> {
                amountAsc()
            }
            R.id.amountdesc -> {
                amountDesc()
            }
            R.id.expireasc -> {
                expireAsc()
            }
            R.id.expiredesc -> {
                expireDesc()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Sorting
    private fun NameAsc() {
        // A bubble sort that makes size minus one passes, each swapping neighbours that are out of
        // order. Equal names are never swapped, so their order is kept. For example, "b", "A", "c"
        // becomes "A", "b", "c" in the first pass, because "a" compares below "b".
        for (i in 1 until items.size) {
            for (j in 1 until items.size) {
                // Both names are lowercased with the device locale, so case does not affect the
                // order.
                if (items[j].name.toLowerCase(Locale.getDefault()).compareTo(
                        items[j - 1].name.toLowerCase(
                            Locale.getDefault()
                        )
                    ) < 0
                ) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun NameDesc() {
        // Reversing the ascending result also reverses the order of names that are equal ignoring
        // case.
        NameAsc()
        Collections.reverse(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Same pass structure as NameAsc, comparing added dates. An item with the "nothing" value
     * moves ahead of a dated neighbour, and so ends at the front after enough passes.
     */
    private fun addedAsc() {
        for (i in 1 until items.size) {
            for (j in 1 until items.size) {
                // items without a value are moved to the front
                if (items[j].added == getString(R.string.nothing) && items[j - 1].added != getString(
                        R.string.nothing
                    )
                ) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                    continue
                }
                // A pair of two "nothing" values, or a "nothing" value before a date, is left as
                // is, since both cases are already in order.
                if (items[j].added == getString(R.string.nothing) || items[j - 1].added == getString(
                        R.string.nothing
                    )
                ) {
                    continue
                }
                // The stored value is three dot-separated integers: year, month counted from 1,
                // day; Date counts months from 0. Each Date starts on the 1st, so setting the month
                // never rolls over into the next one. A value that does not split into three
                // integers throws.
                val date1 = Date(0, 0, 1)
                val temp1: List<String> =
                    items[j].added.split("\\.".toRegex())
                // Date.setYear adds 1900 to the given value, but it does so for both dates, so
                // comparing them still follows the stored years.
                date1.year = Integer.parseInt(temp1[0])
                date1.month = Integer.parseInt(temp1[1]) - 1
                date1.date = Integer.parseInt(temp1[2])
                val date2 = Date(0, 0, 1)
                val temp2: List<String> =
                    items[j - 1].added.split("\\.".toRegex())
                date2.year = Integer.parseInt(temp2[0])
                date2.month = Integer.parseInt(temp2[1]) - 1
                date2.date = Integer.parseInt(temp2[2])
                // Swaps only when the earlier slot holds the strictly later date, so equal dates
                // keep their order; "2021.3.15" before "2021.2.1" gets swapped.
                if (date2.after(date1)) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun addedDesc() {
        // Reversing moves the "nothing" items from the front to the end and puts the latest dates
        // first.
        addedAsc()
        Collections.reverse(items)
        adapter.notifyDataSetChanged()
    }

    private fun expireAsc() {
        for (i in 1 until items.size) {
            for (j in 1 until items.size) {
                // Same as addedAsc on the expire field: "nothing" values are moved to the front
                // and the dates are compared one pair at a time.
                if (items[j].expire == getString(R.string.nothing) && items[j - 1].expire != getString(
                        R.string.nothing
                    )
                ) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                    continue
                }
                if (items[j].expire == getString(R.string.nothing) || items[j - 1].expire == getString(
                        R.string.nothing
                    )
                ) {
                    continue
                }
                // Built and parsed the same way as in addedAsc, so an expire value that is not
                // three dot-separated integers throws.
                val date1 = Date(0, 0, 1)
                val temp1: List<String> =
                    items[j].expire.split("\\.".toRegex())
                date1.year = Integer.parseInt(temp1[0])
                date1.month = Integer.parseInt(temp1[1]) - 1
                date1.date = Integer.parseInt(temp1[2])
                val date2 = Date(0, 0, 1)
                val temp2: List<String> =
                    items[j - 1].expire.split("\\.".toRegex())
                date2.year = Integer.parseInt(temp2[0])
                date2.month = Integer.parseInt(temp2[1]) - 1
                date2.date = Integer.parseInt(temp2[2])
                if (date2.after(date1)) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun expireDesc() {
        expireAsc()
        Collections.reverse(items)
        adapter.notifyDataSetChanged()
    }

    /**
     * Same pass structure, with "nothing" amounts moved to the front and the rest compared as
     * numbers.
     */
    private fun amountAsc() {
        for (i in 1 until items.size) {
            for (j in 1 until items.size) {
                if (items[j].amount == getString(R.string.nothing) && items[j - 1].amount != getString(
                        R.string.nothing
                    )
                ) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                    continue
                }
                if (items[j].amount == getString(R.string.nothing) || items[j - 1].amount == getString(
                        R.string.nothing
                    )
                ) {
                    continue
                }
                // Amounts are compared as floats, not strings, so "2.5" sorts before "10". A value
                // that is not a number throws NumberFormatException.
                if (java.lang.Float.parseFloat(items[j].amount) < java.lang.Float.parseFloat(items[j - 1].amount)) {
                    val temp: Item = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun amountDesc() {
        // After the reverse, the largest amounts come first and the "nothing" entries come last.
        amountAsc()
        Collections.reverse(items)
        adapter.notifyDataSetChanged()
    }
}
