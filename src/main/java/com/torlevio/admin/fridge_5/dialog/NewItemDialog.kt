/*
 * Collects a new item and reports it through NewItemDialogListener, optionally preselecting a
 * container and bracket. The constructors chain from three arguments down to the listener-only
 * one, each setting one more field. handleSelections applies the preselection; OK builds an Item
 * from the form and sends it with the container and bracket currently chosen in the spinners.
 */
package com.torlevio.admin.fridge_5.dialog

import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.model.Item
import com.torlevio.admin.fridge_5.model.ItemLocation
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class NewItemDialog : ItemDialog {
    var container: String? = null
    var bracket: String? = null

    constructor(l: NewItemDialogListener, container: String?) : this(l) {
        this.container = container
    }

    constructor(l: NewItemDialogListener, container: String?, bracket: String?) : this(l, container) {
        this.bracket = bracket
    }

    constructor(listener: NewItemDialogListener) : super() {
        this.listener = listener
    }

    private val listener: NewItemDialogListener

    override fun initButtons(builder: MaterialAlertDialogBuilder) {
        builder.setPositiveButton(getString(R.string.ok)) { _, _ ->
            val newItem: Item = Item()
            newItem.name = etItem!!.text.toString()
            newItem.category = spCategorie!!.selectedItem.toString()
            newItem.amount = etAmount!!.text.toString()
            newItem.unit = etUnit!!.text.toString()
            newItem.added = add
            newItem.expire = expire
            // Location comes from the spinners, not from the constructor fields, so a user's
            // change of container or bracket wins.
            val container: String = spContainer!!.selectedItem.toString()
            val bracket: String = spBracket!!.selectedItem.toString()
            val newLocItem = ItemLocation(newItem, container, bracket)
            listener.dialogAddItem(newLocItem)
        }
        builder.setNeutralButton(R.string.cancel) { _, _ -> listener.dialogCancelled() }
    }

    override fun handleSelections() {
        // With no container nothing is preselected; an unknown container gives -1, passed on unchanged.
        if (container == null) return
        val index: Int = containers.indexOf(container)
        spContainer?.setSelection(index)
        // Runs before the bracket lookup, so indexOf searches the list as updated for the selected
        // container.
        updateBracketList(index)
        spBracket?.setSelection(brackets.indexOf(bracket))
    }

    interface NewItemDialogListener {
        fun dialogCancelled()
        fun dialogAddItem(newItem: ItemLocation)
    }
}
