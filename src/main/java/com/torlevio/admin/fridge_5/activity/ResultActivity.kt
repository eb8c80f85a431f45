/*
 * Shows the search results handed over by SearchActivity, lets the user edit or delete an entry in
 * place, and re-sorts the list from the options menu. Three parallel lists (items, containers,
 * brackets) are read in onCreate, and every edit, removal and sort changes all three together, so
 * index i always names one item and its location. A row click stores its position in selectedItem
 * and opens ModifyItemDialog. That dialog's callbacks change StorageData.storage, save it through
 * StorageData.update, then patch the lists at selectedItem and redraw. Sorting uses bubble passes
 * that swap all three lists together, and each descending order reverses the ascending result.
 */
package com.torlevio.admin.fridge_5.activity

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.adapter.ResultAdapter
import com.torlevio.admin.fridge_5.dialog.ConfirmDialog
import com.torlevio.admin.fridge_5.dialog.ModifyItemDialog
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.Item
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Date
import java.util.Locale

class ResultActivity : AppCompatActivity(), ResultAdapter.ItemClickListener,
    ModifyItemDialog.ModifyItemDialogListener {

    lateinit var adapter: ResultAdapter
    lateinit var recyclerView: RecyclerView
    /**
     * Row index of the last clicked result; both dialog callbacks read it to patch or remove that
     * same row.
     */
    private var selectedItem = 0

    // Parallel lists: the item at an index lives in the container and bracket at the same index
    private var items = ArrayList<Item>()
    private var containers = ArrayList<String>()
    private var brackets = ArrayList<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_result)
        title = getString(R.string.results)
        FirebaseAnalytics.getInstance(this)
        // All three lists must have the same length, because every row reads the same index from
        // each of them.
        items = SearchActivity.result
        containers = SearchActivity.containerList
        brackets = SearchActivity.bracketList
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter receives these list objects; sorting and edits change them in place and then
        // call notifyDataSetChanged to redraw.
        adapter = ResultAdapter(this, items, containers, brackets)
        adapter.setClickListener(this)
        adapter.notifyDataSetChanged()
        recyclerView.adapter = adapter
    }

    /**
     * position indexes all three parallel lists, so the dialog gets the item together with its
     * container and bracket names.
     */
    override fun onItemClick(view: View?, position: Int) {
        selectedItem = position
        ModifyItemDialog(
            this,
            items[position],
            containers[position],
            brackets[position]
        ).show(supportFragmentManager, "ModifyItemDialog")
    }

    /**
     * Cancelling leaves storage and the result lists unchanged.
     */
    override fun dialogCancelled() {

    }

    /**
     * The old entry is removed first, while the stored data still matches oldItem. The new
     * location is then built as a fresh Container holding one Bracket holding the item, and passed
     * to StorageData.storage.add. Storage is saved before the row at selectedItem is overwritten,
     * so the list shows the item at its new location without a new search.
     */
    override fun dialogModifyItem(oldItem: ItemLocation, newItem: ItemLocation) {
        deleteItem(oldItem)
        val newContainer = Container(newItem.container)
        val newBracket = Bracket(newItem.bracket)
        newBracket.add(newItem.item)
        newContainer.add(newBracket)
        StorageData.storage.add(newContainer)
        StorageData.update(this)
        containers[selectedItem] = newItem.container
        brackets[selectedItem] = newItem.bracket
        items[selectedItem] = newItem.item
        adapter.notifyDataSetChanged()
    }

    // Locates the item by container name, bracket name (each falling back to index 0) and all item fields; removes it if found
    private fun deleteItem(oldItem: ItemLocation) {
        // Expects storage to hold at least one container, since index 0 is read below even when no
        // name matches; the bracket lookup likewise falls back to index 0.
        var containerIndex = 0
        run {
            var i = 0
            val containerCount = StorageData.storage.containers.size
            while (i < containerCount) {
                val name = StorageData.storage.containers[i].name
                if (name == oldItem.container) {
                    containerIndex = i
                    break
                }
                i++
            }
        }
        var bracketIndex = 0
        var i = 0
        val bracketCount = StorageData.storage.containers[containerIndex].brackets.size
        while (i < bracketCount) {
            val name = StorageData.storage.containers[containerIndex].brackets[i].name
            if (name == oldItem.bracket) {
                bracketIndex = i
                break
            }
            i++
        }
        // -1 means not found. A match needs all six fields equal (name, category, amount, unit,
        // added, expire), and the loop stops at the first match, so only the first of two
        // identical items in a bracket is removed.
        var itemIndex = -1
        run {
            var i = 0
            val itemCount = StorageData.storage.containers[containerIndex].brackets[bracketIndex].items.size
            while (i < itemCount) {
                val item = StorageData.storage.containers[containerIndex].brackets[bracketIndex].items[i]
                if (item.name == oldItem.item.name && item.category == oldItem.item.category && item.amount == oldItem.item.amount && item.unit == oldItem.item.unit && item.added == oldItem.item.added && item.expire == oldItem.item.expire) {
                    itemIndex = i
                    break
                }
                i++
            }
        }
        // With no match nothing is removed, but storage is still saved through update.
        if (itemIndex >= 0) StorageData.storage.containers[containerIndex].brackets[bracketIndex].remove(itemIndex)
        StorageData.update(this)
    }

    /**
     * Nothing changes until the user confirms; only dialogConfirmed touches storage and the lists.
     */
    override fun dialogDeleteItem(oldItem: ItemLocation) {
        ConfirmDialog(
            getString(R.string.confirm),
            getString(R.string.are_you_sure),
            object : ConfirmDialog.ConfirmDialogListener {
                override fun dialogConfirmed() {
                    deleteItem(oldItem)
                    // The row is removed at selectedItem from all three lists so that they stay
                    // aligned.
                    containers.removeAt(selectedItem)
                    brackets.removeAt(selectedItem)
                    items.removeAt(selectedItem)
                    adapter.notifyDataSetChanged()
                }
                override fun dialogCancelled() {

                }
            }
        ).show(supportFragmentManager, "ConfirmDialog")
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.itemmenu, menu)
        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Each menu id runs one sort that reorders the lists and redraws; any other id does nothing,
     * and super's result is returned in every case.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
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
            R.id.expireasc -> {
                expireAsc()
            }
            R.id.expiredesc -> {
                expireDesc()
            }
            R.id.amountasc -> {
                amountAsc()
            }
            R.id.amountdesc -> {
                amountDesc()
            }
            else -> {
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // Bubble sort on the lower-cased name, swapping the parallel lists together
    private fun NameAsc() {
        // Makes size-1 passes over every adjacent pair; an empty or one-element list makes no
        // pass. It swaps only on a strict less-than, so equal names keep their order. For example,
        // ["pear","Apple"] compares "apple" with "pear", swaps, and gives ["Apple","pear"];
        // containers and brackets swap the same way.
        for (i in 1 until this.items.size) {
            for (j in 1 until this.items.size) {
                if (this.items[j].name.lowercase(Locale.getDefault())
                        .compareTo(this.items[j - 1].name.lowercase(Locale.getDefault())) < 0
                ) {
                    val temp = items[j - 1]
                    items[j - 1] = items[j]
                    items[j] = temp
                    var othertemp = containers[j - 1]
                    containers[j - 1] = containers[j]
                    containers[j] = othertemp
                    othertemp = brackets[j - 1]
                    brackets[j - 1] = brackets[j]
                    brackets[j] = othertemp
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun NameDesc() {
        // Descending is the ascending result reversed in all three lists, so entries with equal
        // names come out in the reverse of their ascending order.
        NameAsc()
        items.reverse()
        containers.reverse()
        brackets.reverse()
        adapter.notifyDataSetChanged()
    }

    private fun addedAsc() {
        // Entries whose added text equals the R.string.nothing string are moved ahead of dated
        // entries; dated pairs are compared as dates. The result lists undated entries first, then
        // the oldest added date first.
        for (i in 1 until this.items.size) {
            for (j in 1 until this.items.size) {
                var temp: Item
                var othertemp: String
                // Swaps when only the later entry is undated, which moves undated entries toward
                // the front.
                if (this.items[j].added == getString(R.string.nothing) && this.items[j - 1].added != getString(
                        R.string.nothing
                    )
                ) {
                    temp = this.items[j - 1]
                    this.items[j - 1] = this.items[j]
                    this.items[j] = temp
                    othertemp = this.containers[j - 1]
                    this.containers[j - 1] = this.containers[j]
                    this.containers[j] = othertemp
                    othertemp = this.brackets[j - 1]
                    this.brackets[j - 1] = this.brackets[j]
                    this.brackets[j] = othertemp
                } else if ((this.items[j].added == getString(R.string.nothing) || this.items[j - 1].added != getString(
                        R.string.nothing
                    )) && (this.items[j].added != getString(R.string.nothing) || this.items[j - 1].added != getString(
                        R.string.nothing
                    ))
                ) {
                    // Dates are stored as "year.month.day"
                    val c = Date(0, 0, 1)

                    // c is parsed from items[j] and c2 from items[j - 1], the entry before it.
                    val olddate = this.items[j].added.split(Regex("\\.")).toTypedArray()
                    Log.d("SPLIT", olddate.contentToString())
                    // For example, "2023.5.14" splits into ["2023","5","14"]; the month counts
                    // from 1, Date's from 0. Each Date starts on the 1st, so setting the month
                    // never rolls over. A value that isn't three dot-separated integers throws.
                    c.setYear(Integer.parseInt(olddate[0]))
                    c.month = Integer.parseInt(olddate[1]) - 1
                    c.date = Integer.parseInt(olddate[2])

                    val c2 = Date(0, 0, 1)

                    val newdate = this.items[j - 1].added.split(Regex("\\.")).toTypedArray()
                    // setYear adds 1900 to its argument, but both dates get the same shift, so
                    // comparing them is unaffected.
                    c2.setYear(Integer.parseInt(newdate[0]))
                    c2.month = Integer.parseInt(newdate[1]) - 1
                    c2.date = Integer.parseInt(newdate[2])

                    // Swaps when the earlier entry has the later date, giving ascending order;
                    // equal dates stay in place.
                    if (c2.after(c)) {
                        temp = this.items[j - 1]
                        this.items[j - 1] = this.items[j]
                        this.items[j] = temp
                        othertemp = this.containers[j - 1]
                        this.containers[j - 1] = this.containers[j]
                        this.containers[j] = othertemp
                        othertemp = this.brackets[j - 1]
                        this.brackets[j - 1] = this.brackets[j]
                        this.brackets[j] = othertemp
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun addedDesc() {
        // After reversal, undated entries end up last and the newest added date comes first.
        addedAsc()
        items.reverse()
        containers.reverse()
        brackets.reverse()
        adapter.notifyDataSetChanged()
    }

    private fun expireAsc() {
        // Uses the same scheme as addedAsc on the expire field: undated entries first, then the
        // earliest expiry first.
        for (i in 1 until this.items.size) {
            for (j in 1 until this.items.size) {
                var temp: Item
                var othertemp: String
                if (this.items[j].expire == getString(R.string.nothing) && this.items[j - 1].expire != getString(
                        R.string.nothing
                    )
                ) {
                    temp = this.items[j - 1]
                    this.items[j - 1] = this.items[j]
                    this.items[j] = temp
                    othertemp = this.containers[j - 1]
                    this.containers[j - 1] = this.containers[j]
                    this.containers[j] = othertemp
                    othertemp = this.brackets[j - 1]
                    this.brackets[j - 1] = this.brackets[j]
                    this.brackets[j] = othertemp
                } else if ((this.items[j].expire == getString(R.string.nothing) || this.items[j - 1].expire != getString(
                        R.string.nothing
                    )) && (this.items[j].expire != getString(R.string.nothing) || this.items[j - 1].expire != getString(
                        R.string.nothing
                    ))
                ) {
                    // The expire text is parsed the same way as the added text, as
                    // "year.month.day", and malformed text throws the same way.
                    val c = Date(0, 0, 1)

                    val olddate = this.items[j].expire.split(Regex("\\.")).toTypedArray()
                    c.setYear(Integer.parseInt(olddate[0]))
                    c.month = Integer.parseInt(olddate[1]) - 1
                    c.date = Integer.parseInt(olddate[2])

                    val c2 = Date(0, 0, 1)

                    val newdate = this.items[j - 1].expire.split(Regex("\\.")).toTypedArray()
                    c2.setYear(Integer.parseInt(newdate[0]))
                    c2.month = Integer.parseInt(newdate[1]) - 1
                    c2.date = Integer.parseInt(newdate[2])

                    // For example, ["2024.3.1","2023.12.5"] swaps, because the earlier entry's
                    // date is after the later one's.
                    if (c2.after(c)) {
                        temp = this.items[j - 1]
                        this.items[j - 1] = this.items[j]
                        this.items[j] = temp
                        othertemp = this.containers[j - 1]
                        this.containers[j - 1] = this.containers[j]
                        this.containers[j] = othertemp
                        othertemp = this.brackets[j - 1]
                        this.brackets[j - 1] = this.brackets[j]
                        this.brackets[j] = othertemp
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun expireDesc() {
        // After reversal, entries with no expiry end up last and the latest expiry comes first.
        expireAsc()
        items.reverse()
        containers.reverse()
        brackets.reverse()
        adapter.notifyDataSetChanged()
    }

    private fun amountAsc() {
        // Amounts equal to the R.string.nothing string come first; the others are compared as
        // Float values. So "9" sorts before "10", which a text comparison would place after it.
        for (i in 1 until this.items.size) {
            for (j in 1 until this.items.size) {
                var temp: Item
                var othertemp: String
                if (this.items[j].amount == getString(R.string.nothing) && this.items[j - 1].amount != getString(
                        R.string.nothing
                    )
                ) {
                    temp = this.items[j - 1]
                    this.items[j - 1] = this.items[j]
                    this.items[j] = temp
                    othertemp = this.containers[j - 1]
                    this.containers[j - 1] = this.containers[j]
                    this.containers[j] = othertemp
                    othertemp = this.brackets[j - 1]
                    this.brackets[j - 1] = this.brackets[j]
                    this.brackets[j] = othertemp
                } else if ((this.items[j].amount == getString(R.string.nothing) || this.items[j - 1].amount != getString(
                        R.string.nothing
                    )) && (this.items[j].amount != getString(R.string.nothing) || this.items[j - 1].amount != getString(
                        R.string.nothing
                    ))
                ) {
                    // toFloat throws NumberFormatException for text that isn't a number, and that
                    // ends the sort. For example, with items[j] = "2.5" and items[j - 1] = "10",
                    // 2.5 < 10, so the pair swaps.
                    val c = this.items[j].amount.toFloat()
                    val c2 = this.items[j - 1].amount.toFloat()
                    if (c < c2) {
                        temp = this.items[j - 1]
                        this.items[j - 1] = this.items[j]
                        this.items[j] = temp
                        othertemp = this.containers[j - 1]
                        this.containers[j - 1] = this.containers[j]
                        this.containers[j] = othertemp
                        othertemp = this.brackets[j - 1]
                        this.brackets[j - 1] = this.brackets[j]
                        this.brackets[j] = othertemp
                    }
                }
            }
        }
        adapter.notifyDataSetChanged()
    }

    private fun amountDesc() {
        // After reversal, the largest amount comes first and entries with no amount end up last.
        amountAsc()
        items.reverse()
        containers.reverse()
        brackets.reverse()
        adapter.notifyDataSetChanged()
    }
}
