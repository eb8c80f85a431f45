/*
 * Builds a shared item-entry dialog. initView inflates the dialog_item layout, lets the subclass
 * add buttons, wires the two date labels to date pickers and fills the container, bracket and
 * category spinners from StorageData. Each spinner list starts with a "nothing" entry and an "add"
 * entry, so real entries begin at position 2, and every lookup into StorageData subtracts 2.
 * Choosing "add" opens a NewInputDialog whose callback writes the new name to StorageData, appends
 * it to the local list, refreshes the adapter and selects it. Choosing a container reloads the
 * bracket list from that container and resets the bracket spinner.
 */
package com.torlevio.admin.fridge_5.dialog

import android.app.DatePickerDialog
import android.app.Dialog
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.Calendar

/**
 * Subclasses must implement initButtons and may override addCalendar, expireCalendar and
 * handleSelections to prefill the dialog; the rest is built in initView.
 */
@Suppress("LeakingThis")
abstract class ItemDialog : DialogFragment() {
    // Selection counters; the first selection callback of each spinner fires on setup and is ignored
    private var containerSelections = 0
    private var bracketSelections = 0
    private var categorySelections = 0

    /**
     * Assigned in the date handlers after the click listeners are set; a picker reads them only
     * when a label is tapped, by which time they hold a value.
     */
    private var dateAddListener: DatePickerDialog.OnDateSetListener? = null
    private var dateExpireListener: DatePickerDialog.OnDateSetListener? = null

    // expire and add date and label
    protected lateinit var txtAdd: TextView
    protected lateinit var txtExpire: TextView
    /**
     * Hold the last picked dates as "year.month.day." text with a 1-based month; they stay empty
     * until a date is picked.
     */
    protected var add: String = ""
    protected var expire: String = ""

    // widgets, text input fields
    protected var etItem: EditText? = null
    protected var etAmount: EditText? = null
    protected var etUnit: EditText? = null

    /**
     * Looked up in setSpinners and dereferenced with !! by the handlers, so setSpinners must run
     * before containersHandler, bracketsHandler and categoriesHandler.
     */
    protected var spContainer: Spinner? = null
    protected var spBracket: Spinner? = null
    protected var spCategorie: Spinner? = null

    // Spinner item lists
    protected var containers = ArrayList<String>()
    protected var brackets = ArrayList<String>()
    protected var categories = ArrayList<String>()



    /**
     * Offers item-name suggestions from StorageData.itemNameDataList in the etItem field;
     * threshold 1 starts suggesting after the first typed character.
     */
    private fun inputDataListHandler(view: View) {
        val adapter = ArrayAdapter(
            requireContext(),
            android.R.layout.select_dialog_item, StorageData.itemNameDataList
        )
        val item = view.findViewById<AutoCompleteTextView>(R.id.etItem)
        item.threshold = 1
        item.setAdapter(adapter)
    }

    /**
     * Date the add-date picker opens at; by default the current date, and since it is open a
     * subclass can start the picker at another date.
     */
    protected open val addCalendar: Calendar
        get() = Calendar.getInstance()

    abstract fun initButtons(builder: MaterialAlertDialogBuilder)
    private fun addDateHandler(view: View) {
        txtAdd = view.findViewById(R.id.txtAdd)
        txtAdd.setOnClickListener {
            val calendar = addCalendar
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            // A new picker is built on each tap, starting at the calendar's year, month and day,
            // and reports back through dateAddListener.
            val dialog = DatePickerDialog(
                requireActivity(),
                R.style.DatePickerDialogTheme,
                dateAddListener, year, month, day
            )
            dialog.show()
            // The buttons are only reachable after show(), so their colours are set afterwards.
            dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE)
            dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
            dialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK)
        }
        dateAddListener =
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                add = "$year.${month + 1}.$dayOfMonth."
                txtAdd.text = add
            }
    }


    protected open val expireCalendar: Calendar
        get() = Calendar.getInstance()

    private fun expireDateHandler(view: View) {
        txtExpire = view.findViewById(R.id.txtExpire)
        txtExpire.setOnClickListener {
            // The getter runs on every tap, so by default each picker opens at the date of that
            // tap.
            val calendar = expireCalendar
            val year = calendar[Calendar.YEAR]
            val month = calendar[Calendar.MONTH]
            val day = calendar[Calendar.DAY_OF_MONTH]
            val dialog = DatePickerDialog(
                requireActivity(),
                R.style.DatePickerDialogTheme,
                dateExpireListener, year, month, day
            )
            dialog.show()
            dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).setTextColor(Color.BLUE)
            dialog.getButton(DatePickerDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
            dialog.getButton(DatePickerDialog.BUTTON_NEUTRAL).setTextColor(Color.BLACK)
        }
        // Same format as the add date, but written to expire and txtExpire.
        dateExpireListener =
            DatePickerDialog.OnDateSetListener { _, year, month, dayOfMonth ->
                expire = "$year.${month + 1}.$dayOfMonth."
                txtExpire.text = expire
            }
    }

    /**
     * Binds categories to spCategorie; only a user choice of the "add" entry opens the
     * add-category dialog, while "nothing" and real categories need no action here.
     */
    private fun categoriesHandler() {
        val adapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, categories
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCategorie!!.adapter = adapter
        spCategorie!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View,
                position: Int, id: Long
            ) {
                // Setting the adapter triggers one selection callback for position 0; counting
                // lets that first call pass without action.
                categorySelections++
                if (categorySelections > 1) {
                    categorySelections++
                    if (categories[position] != getString(R.string.nothing)) {
                        if (categories[position] == getString(R.string.add)) {
                            showAddCategoryDialog()
                        }
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Binds brackets to spBracket; choosing "add" needs a real container, because the new bracket
     * is stored inside it.
     */
    private fun bracketsHandler() {
        val adapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, brackets
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spBracket!!.adapter = adapter
        spBracket!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View?,
                position: Int, id: Long
            ) {
                bracketSelections++
                if (bracketSelections > 1) {
                    bracketSelections++
                    if (brackets[position] != getString(R.string.nothing)) {
                        // showAddBracketDialog indexes containers at selectedItemPosition - 2, so
                        // this check keeps that index at 0 or above; for example container
                        // position 3 maps to storage container 1.
                        if (brackets[position] == getString(R.string.add)) {
                            // A shelf is added to the chosen container; with none chosen the
                            // spinner goes back to its "nothing" entry.
                            if (spContainer!!.selectedItemPosition < 2) spBracket!!.setSelection(0)
                            else showAddBracketDialog()
                        }
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Binds containers to spContainer; each user choice resets the bracket spinner and, for a real
     * container, first reloads its brackets.
     */
    private fun containersHandler() {
        val adapter = ArrayAdapter(
            requireActivity(),
            android.R.layout.simple_spinner_item, containers
        )

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spContainer!!.adapter = adapter
        spContainer!!.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                adapterView: AdapterView<*>?, view: View,
                position: Int, id: Long
            ) {
                containerSelections++
                if (containerSelections > 1) {
                    // Compares the selected text with the two label strings; any other entry is a
                    // real container at position 2 or later.
                    if (spContainer!!.selectedItem == getString(R.string.nothing)) {
                        // With no container chosen, the bracket spinner falls back to its
                        // "nothing" entry.
                        spBracket!!.setSelection(0)
                    } else if (spContainer!!.selectedItem == getString(R.string.add)) {
                        spBracket!!.setSelection(0)
                        showAddContainerDialog()
                    } else {
                        // Reload before resetting so position 0 refers to the "nothing" entry of
                        // the new list.
                        updateBracketList(position)
                        spBracket!!.setSelection(0)
                    }
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {}
        }
    }

    /**
     * Rebuilds brackets in place so the existing adapter keeps showing the same list object;
     * listPosition must be a container position of 2 or more, e.g. 2 loads the items of
     * StorageData.storage.containers[0].
     */
    protected fun updateBracketList(listPosition: Int) {
        brackets.clear() //clear the brackets

        // First 2 elements are not containers
        brackets.add(getString(R.string.nothing))
        brackets.add(getString(R.string.add))
        brackets.addAll(StorageData.storage.containers[listPosition - 2].items)
        (spBracket!!.adapter as ArrayAdapter<*>).notifyDataSetChanged()
    }

    /**
     * Clears and refills all three lists before the adapters are created and looks up every input
     * widget; the bracket list starts with only its two labels until a container is chosen.
     */
    private fun setSpinners(view: View) {
        containers.clear()
        brackets.clear()
        categories.clear()
        spContainer = view.findViewById(R.id.spContainer)
        spBracket = view.findViewById(R.id.spBracket)
        etItem = view.findViewById(R.id.etItem)
        spCategorie = view.findViewById(R.id.spCategorie)
        etAmount = view.findViewById(R.id.etAmount)
        etUnit = view.findViewById(R.id.etUnit)
        containers.add(getString(R.string.nothing))
        containers.add(getString(R.string.add))
        containers.addAll(StorageData.storage.items)

        // First and second element is not a bracket
        brackets.add(getString(R.string.nothing))
        brackets.add(getString(R.string.add))

        // The first item must be empty, the 2nd is the "Add" label
        categories.add(getString(R.string.nothing))
        categories.add(getString(R.string.add))
        categories.addAll(StorageData.categories)
    }

    /**
     * Saves the new category to StorageData first, then appends it locally and selects it; indexOf
     * picks the first match, so a duplicate name selects the earlier entry.
     */
    fun showAddCategoryDialog() {
        NewInputDialog(
            getString(R.string.add_new_category),
            getString(R.string.add_new_category),
            object : NewInputDialog.NewInputDialogListener {
                override fun dialogAdd(input: String) {
                    StorageData.categories.add(input)
                    StorageData.updateCategory()
                    categories.add(input)
                    (spCategorie!!.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                    spCategorie!!.setSelection(categories.indexOf(input))
                }

                override fun dialogCancelled() {}
            }).show(this.childFragmentManager, "CategoryDialog")
    }

    /**
     * Adds the bracket to the container currently selected in spContainer, persists with
     * StorageData.update, then appends and selects it in the bracket spinner.
     */
    fun showAddBracketDialog() {
        NewInputDialog(
            getString(R.string.add_new_bracket_title),
            getString(R.string.add_new_bracket_details),
            object : NewInputDialog.NewInputDialogListener {
                override fun dialogAdd(input: String) {
                    StorageData.storage.containers[spContainer!!.selectedItemPosition - 2].add(
                        Bracket(
                            input
                        )
                    )
                    StorageData.update(requireContext())
                    brackets.add(input)
                    (spBracket!!.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                    // Selecting a real name makes the bracket listener's next callback take no
                    // action.
                    spBracket!!.setSelection(brackets.indexOf(input))
                }

                override fun dialogCancelled() {}
            }).show(
            this.childFragmentManager,
            "BracketDialog"
        )
    }

    /**
     * Adds a container to StorageData.storage, persists it, then appends and selects it in the
     * container spinner.
     */
    fun showAddContainerDialog() {
        NewInputDialog(
            getString(R.string.add_new_container_title),
            getString(R.string.add_new_cotainer_details),
            object : NewInputDialog.NewInputDialogListener {
                override fun dialogAdd(input: String) {
                    StorageData.storage.add(
                        Container(
                            input
                        )
                    )
                    StorageData.update(requireContext())
                    containers.add(input)
                    (spContainer!!.adapter as ArrayAdapter<*>).notifyDataSetChanged()
                    // This selection runs the container listener, which loads the brackets of the
                    // new container and resets the bracket spinner.
                    spContainer!!.setSelection(containers.indexOf(input))
                }

                override fun dialogCancelled() {}
            }).show(
            this.childFragmentManager,
            "ContainerDialog"
        )
    }

    /**
     * Order matters: setSpinners precedes the three handlers, which dereference the spinners, and
     * handleSelections runs last so subclasses find filled adapters.
     */
    protected fun initView(): AlertDialog {
        val builder = MaterialAlertDialogBuilder(
            requireActivity(),
            R.style.MaterialAlertDialog_rounded
        )
        val inflater = requireActivity().layoutInflater
        val view = inflater.inflate(R.layout.dialog_item, null)
        builder.setView(view)
        // Buttons are added to the builder before create(), so they are part of the dialog it
        // returns.
        initButtons(builder)
        addDateHandler(view)
        expireDateHandler(view)
        setSpinners(view)

        // Handle spinner data and events
        containersHandler()
        bracketsHandler()
        categoriesHandler()
        inputDataListHandler(view)

        // handle selections
        handleSelections()
        return builder.create()
    }

    override fun onCreateDialog(
        savedInstanceState: Bundle?
    ): Dialog {
        // Each creation re-runs initView, so the lists, adapters and listeners are rebuilt from
        // StorageData.
        return initView()
    }

    /**
     * Called once all spinners have adapters; empty here, so subclasses can preselect entries.
     */
    open fun handleSelections() {}
}
