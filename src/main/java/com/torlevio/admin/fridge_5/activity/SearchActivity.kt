/*
 * Builds a search form from three spinners (container, bracket, category) and three text fields,
 * then checks every item in StorageData.storage against all of them on a background coroutine.
 * Items that pass, and the names of the container and bracket holding each one, go into the
 * companion's static lists, and ResultActivity is started once the scan ends. initView must run
 * first in onCreate because it assigns the lateinit views that the listeners and search() use. The
 * result lists are cleared on creation and on onRestart so a new search does not add to an earlier
 * one.
 */
package com.torlevio.admin.fridge_5.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import androidx.appcompat.app.AppCompatActivity
import com.devhoony.lottieproegressdialog.LottieProgressDialog
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.model.Item
import com.google.firebase.analytics.FirebaseAnalytics
import java.util.Locale
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class SearchActivity : AppCompatActivity() {

    private lateinit var containers: ArrayList<String>
    private lateinit var spContainer: Spinner
    private lateinit var brackets: ArrayList<String>
    private lateinit var spBracket: Spinner
    private lateinit var etItem: EditText
    private lateinit var categories: ArrayList<String>
    private lateinit var spCategory: Spinner
    private lateinit var etAmount: EditText
    private lateinit var etUnit: EditText
    private lateinit var loadingDialog: LottieProgressDialog

    /**
     * Holds the criteria and matches of the latest search outside any one instance. The three
     * lists run in parallel: containerList[i] and bracketList[i] name where result[i] was found.
     */
    companion object {
        var container = ""
        var bracket = ""
        var itemName = ""
        var category = ""
        var amount = ""
        var unit = ""
        var result = arrayListOf<Item>()
        var containerList = arrayListOf<String>()
        var bracketList = arrayListOf<String>()
    }

    /**
     * Coming back from the results screen empties the matches, so the next search starts from
     * empty lists.
     */
    override fun onRestart() {
        super.onRestart()
        result.clear()
        containerList.clear()
        bracketList.clear()
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setTitle(R.string.search)
        FirebaseAnalytics.getInstance(this)
        // A new instance starts with no matches, as onRestart does; one recreated while the results
        // were shown gets no onRestart.
        result.clear()
        containerList.clear()
        bracketList.clear()
        initView()
        // The button and the keyboard's search action both lead to the same search().
        findViewById<Button>(R.id.btnSearch).setOnClickListener { this.search() }
        etItem.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                search()
                true
            } else false
        }
    }

    private fun initView() {
        spContainer = findViewById(R.id.spContainer)
        spBracket = findViewById(R.id.spBracket)
        etItem = findViewById(R.id.etItem)
        spCategory = findViewById(R.id.spCategory)
        etAmount = findViewById(R.id.etAmount)
        etUnit = findViewById(R.id.etUnit)
        containers = arrayListOf()
        containers.add(getString(R.string.all))
        // Index 0 is "all", so spinner position p stands for entry p - 1 of the stored data.
        containers.addAll(StorageData.storage.items)
        brackets = arrayListOf()
        brackets.add(getString(R.string.all))
        categories = arrayListOf()
        categories.add(getString(R.string.all))
        categories.addAll(StorageData.categories)
        // The dialog is built once here and reused, shown on each search() and dismissed when its
        // scan finishes.
        loadingDialog = LottieProgressDialog(this,
            false, null, null, null, null,
            "alex_moss_loading.json", getString(R.string.search_dialog_message))

        initSpinners()
        inputDataListHandler()
    }

    private fun inputDataListHandler() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.select_dialog_item,
            StorageData.itemNameDataList)
        val editText = findViewById<AutoCompleteTextView>(R.id.etItem)
        // With a threshold of 1, suggestions from StorageData.itemNameDataList appear after the
        // first letter.
        editText.threshold = 1 // characters typed before suggestions show
        editText.setAdapter(adapter)
    }

    private fun initSpinners() {
        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            containers)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spContainer.adapter = adapter
            val bracketAdapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_item,
                brackets)
            bracketAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spBracket.adapter = bracketAdapter

        val categoryAdapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_item,
            categories)
        categoryAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spCategory.adapter = categoryAdapter
        spContainer.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parentAdapter: AdapterView<*>?, v: View,
                position: Int, l: Long
            ) {
                // Position 0 is "all". Any other position p reads containers[p - 1] because of the
                // leading "all", so position 2 fills the list from containers[1].
                if (position != 0) {
                    brackets.clear()
                    brackets.add(getString(R.string.all))
                    for (i in 0 until StorageData.storage.containers[position - 1].brackets.size) {
                        brackets.add(StorageData.storage.containers[position - 1].brackets[i].name)
                    }

                } else {
                    brackets.clear()
                    brackets.add(getString(R.string.all))
                }
                // The shelf spinner shows the new list from "all", since its old position may be
                // past the end of it.
                bracketAdapter.notifyDataSetChanged()
                spBracket.setSelection(0)

            }

            override fun onNothingSelected(p0: AdapterView<*>?) {

            }
        }
    }

    private fun search() {

        // The criteria are copied into the companion fields before the coroutine starts, which
        // then reads them on its own thread. The text fields are lowercased so they compare
        // without case against the lowercased item fields.
        container = spContainer.selectedItem.toString()
        bracket = spBracket.selectedItem.toString()
        itemName = etItem.text.toString().toLowerCase(Locale.getDefault())
        category = spCategory.selectedItem.toString()
        amount = etAmount.text.toString().toLowerCase(Locale.getDefault())
        unit = etUnit.text.toString().toLowerCase(Locale.getDefault())

        loadingDialog.show()

        GlobalScope.launch { // the search runs in a background coroutine
            for (cont in 0 until StorageData.storage.containers.size) {
                for (bra in 0 until StorageData.storage.containers[cont].brackets.size) {
                    for (i in 0 until StorageData.storage.containers[cont].brackets[bra].items.size) {
                        val item = StorageData.storage.containers[cont].brackets[bra].items[i]

                        //contianer and bracket check
                        if (container != getString(R.string.all) && container != StorageData.storage.containers[cont].name)
                            continue
                        if (bracket != getString(R.string.all) && bracket != StorageData.storage.containers[cont].brackets[bra].name)
                            continue

                        //itemName check
                        if (itemName != "" && !item.name.toLowerCase(Locale.getDefault()).contains(itemName))
                            continue
                        //category check
                        if (category != getString(R.string.all) && !item.category.contains(category))
                            continue
                        //amount check
                        if (amount != "" && !item.amount.toLowerCase(Locale.getDefault()).contains(amount))
                            continue
                        //unit check
                        if (unit != "" && !item.unit.toLowerCase(Locale.getDefault()).contains(unit))
                            continue
                        // These three adds always happen together, which keeps the three lists the
                        // same length and aligned by index.
                        result.add(item)
                        containerList.add(StorageData.storage.containers[cont].name)
                        bracketList.add(StorageData.storage.containers[cont].brackets[bra].name)
                    }
                }
            }
            // Dismissing the dialog and starting an activity must run on the main thread. This
            // block runs only after the whole scan, so every match is in the lists before
            // ResultActivity opens.
            runOnUiThread {
                loadingDialog.dismiss()
                startActivity(Intent(this@SearchActivity, ResultActivity::class.java))
            }
        }

    }
}
