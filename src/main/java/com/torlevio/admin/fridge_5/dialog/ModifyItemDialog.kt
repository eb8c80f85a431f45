/*
 * Edits an existing stored item: the four-argument constructor records the item with its container
 * and bracket, handleSelections copies those values into the inherited form widgets, and the
 * buttons report back through ModifyItemDialogListener. OK hands the listener a new ItemLocation
 * built from the widgets together with the original one, Delete hands over only the original, and
 * Cancel reports nothing else. The two calendar properties turn stored date strings into Calendar
 * values, falling back to the base class when a date is empty. Every path reads oldItem with
 * non-null assertions, so it must be set through the four-argument constructor.
 */
package com.torlevio.admin.fridge_5.dialog

import android.content.DialogInterface
import android.widget.ArrayAdapter
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.model.Item
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar

class ModifyItemDialog: ItemDialog {
    /**
     * Delegates to the listener constructor first, so the listener is set before the location is
     * stored.
     */
    constructor(l: ModifyItemDialogListener, item: Item, container: String, bracket: String): this(l) {
        oldItem = ItemLocation(item, container, bracket)
    }

    constructor(listener: ModifyItemDialogListener): super() {
        this.listener = listener
    }

    private val listener: ModifyItemDialogListener
    private var oldItem: ItemLocation? = null

    override fun initButtons(builder: MaterialAlertDialogBuilder) {
        // Builds a fresh Item rather than editing the old one, so the listener receives both
        // versions and can compare or replace them.
        builder.setPositiveButton(getString(R.string.ok)) { _: DialogInterface?, _: Int ->
            val newItem: Item = Item()
            newItem.name = etItem!!.text.toString()
            newItem.category = spCategorie!!.selectedItem.toString()
            newItem.amount = etAmount!!.text.toString()
            newItem.unit = etUnit!!.text.toString()
            newItem.added = add
            newItem.expire = expire
            val container = spContainer!!.selectedItem.toString()
            val bracket = spBracket!!.selectedItem.toString()
            val newLocItem = ItemLocation(newItem, container, bracket)
            listener.dialogModifyItem(oldItem!!, newLocItem)
        }
        builder.setNegativeButton(R.string.delete) { _: DialogInterface?, _: Int -> listener.dialogDeleteItem(oldItem!!) }
        builder.setNeutralButton(R.string.cancel) { _: DialogInterface?, _: Int -> listener.dialogCancelled() }
    }

    override fun handleSelections() {
        // A non-empty container is selected and the bracket list is rebuilt as two fixed entries
        // followed by that container's items, then the adapter is notified so the spinner shows
        // the new list.
        if (oldItem?.container != "") {
            spContainer!!.setSelection(containers.indexOf(oldItem?.container))
            brackets.clear()
            brackets.add(getString(R.string.nothing))
            brackets.add(getString(R.string.add))
            brackets.addAll(StorageData.storage.getContainerByName(oldItem!!.container)!!.items)
            (spBracket!!.adapter as ArrayAdapter<*>).notifyDataSetChanged()
            spBracket!!.setSelection(0)
        }
        if (oldItem?.bracket != "") {
            // The two fixed entries shift every bracket by two: with items Top and Bottom, bracket
            // Bottom is at index 3. An empty bracket keeps index 0 from above.
            spBracket!!.setSelection(brackets.indexOf(oldItem?.bracket))
        }
        etItem!!.setText(oldItem!!.item.name)
        etAmount!!.setText(oldItem!!.item.amount)
        etUnit!!.setText(oldItem!!.item.unit)
        txtAdd.text = oldItem!!.item.added
        add = oldItem!!.item.added
        txtExpire.text = oldItem!!.item.expire
        expire = oldItem!!.item.expire
        // Empty dates show placeholder text on the labels, while add and expire keep the empty
        // string.
        if (oldItem!!.item.added.length < 1)
            txtAdd.setText(R.string.add)
        if (oldItem!!.item.expire.length < 1) txtExpire.setText(R.string.expire)
        spCategorie!!.setSelection(categories.indexOf(oldItem!!.item.category))
    }

    override val addCalendar: Calendar get() {
        val mCal: Calendar
        if (oldItem?.item?.added!! == "") {
            mCal = super.addCalendar
        } else {
            mCal = Calendar.getInstance()
            // stored date is dot-separated: year.month.day
            val date: List<String>? = oldItem?.item?.added?.split(".")
            // The middle field is the month counted from 1, Calendar's month counts from 0.
            // Fewer than three fields, or a non-numeric field, throws.
            mCal.set(date!![0].toInt(), date[1].toInt() - 1, date[2].toInt())
        }
        return mCal
    }

    override val expireCalendar: Calendar get() {
        val mCal: Calendar
        if (oldItem?.item?.expire!! == "") {
            mCal = super.expireCalendar
        } else {
            mCal = Calendar.getInstance()
            // stored date is dot-separated: year.month.day
            val date: List<String>? = oldItem?.item?.expire?.split(".")
            // Same parsing as addCalendar: a middle field of 3 becomes Calendar month 2.
            mCal.set(date!![0].toInt(), date[1].toInt() - 1, date[2].toInt())
        }
        return mCal
    }

    interface ModifyItemDialogListener {
        fun dialogCancelled()
        fun dialogModifyItem(oldItem: ItemLocation, newItem: ItemLocation)
        fun dialogDeleteItem(oldItem: ItemLocation)
    }
}
