package com.torlevio.admin.fridge_5.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.InputType
import android.util.Log
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import com.torlevio.admin.fridge_5.FireBaseDataFormatter
import com.torlevio.admin.fridge_5.FireBaseDataSetter
import com.torlevio.admin.fridge_5.HotStockViewModel
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.StorageData
import com.torlevio.admin.fridge_5.dialog.InfoDialog
import com.torlevio.admin.fridge_5.model.Storage
import com.torlevio.admin.fridge_5.model.User
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener

//This activity shows the user a list of the storages the user have access to
//Will display an "Add" dialog if the user has no storages
//Will skip the item dialog and automatically start the ContainerActivity if this activity was called from "MainActivity"
//and a default storage is saved in the shared preferences
class StoragesActivity : AppCompatActivity() {

    private var alert: AlertDialog? = null      //Reference to the item or add dialog if displayed
    private var flag = 0            //Used to count how many times a dialog appears an dismisses an eventual 2nd instance
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storages)

        //SETUP ANALYTICS
        FirebaseAnalytics.getInstance(this)

        //DETERMINE WHICH ACTIVITY STARTED THIS ONE
        val previous = intent.getStringExtra("previous");

        //FETCH DATA(STORAGES)
        //OBSERVING THE MAINTENANCE FLAG AS WELL TO HAVE CHANGES OF IT COMMUNICATED INSTANTANEOUSLY
        ViewModelProviders.of(this).get(HotStockViewModel::class.java).getMaintenance().observe(this, Observer {
            //SETUP
            val dataSnapshot = it ?: return@Observer

            //IF THE MAINTENANCE FLAG IS NOT NULL, THEN SHOW AN ERROR DIALOG WITH THE DETAILS OF IT,
            //ELSE CREATE THE OBSERVE
            if("${dataSnapshot.value}" == "null"){
                // A null value renders as the text "null" in a string template, so a missing
                // maintenance value passes this check. A null "previous" extra likewise arrives as
                // "null" and never equals "main".
                observeData("$previous")
            }else{
                val msg = "${dataSnapshot.value}"
                showInfoDialog(msg)
            }
        });
    }

    //Shows a maintenance information dialog
    //(since the activity is called from the MainActivity, the only click option is to close the application
    private fun showInfoDialog(msg:String){
        // Dismissing the dialog closes every activity in the task.
        val infoDialog = InfoDialog(msg, object:InfoDialog.InfoDialogListener{
            override fun dialogClosed() {
                //CLOSE THE APPLICATION AFTER DISMISSAL
                finishAffinity();
            }
        })
        infoDialog.show(supportFragmentManager, "InfoDialog");
    }

    private fun observeData(previous:String){
        //GET ACCESS TO THE HOTSTOCK VIEWMODEL
        val hotStockViewModel = ViewModelProviders.of(this).get(HotStockViewModel::class.java)

        //RESET THE STORAGES AND CONTAINERS
        if(HotStockViewModel.StoragesList.value != null) {
            // A new MutableLiveData holds no value, so a snapshot left from an earlier run is not
            // handed over again. Only holders that already have a value are replaced.
            HotStockViewModel.StoragesList = MutableLiveData<DataSnapshot>()
        }
        if(HotStockViewModel.Containers.value != null) {
            HotStockViewModel.Containers = MutableLiveData<DataSnapshot>()
        }

        //PRIMARY LOOP; GET THE DATA AND THEN LAUNCH THE NEXT DIALOG
        hotStockViewModel.getStorageList().observe(this, Observer {
            //WAIT FOR DATA TO RETURN
            val dataSnapshot = it ?: return@Observer

            //LOAD SHARED PREFERENCES
            val preferences = PreferenceManager.getDefaultSharedPreferences(this)

            //FORMAT DATA
            val dataFormatter = FireBaseDataFormatter(dataSnapshot)

            //SAVE DATA TO A LOCAL VARIABLE
            StorageData.storageKeys = dataFormatter.getAllData()

            //UPDATE SHARED STORAGES LIST IF ANYTHING WAS REMOVED
            updateStorageList()

            //LOG THE RETURNED STORAGE KEYS
            for (item in StorageData.storageKeys) {
                Log.i("storage", item[0])
            }

            //CHECK IS STOCKS WERE RETURNED
            //IF THERE ARE MORE THAN 0 STOCKS, CHECK IF THERE IS A DEFAULT SELECTED,
            //--IF IT IS, SKIP DIALOG
            //--IF IT'S NOT, CREATE DIALOG
            //IF THERE ARE NO STOCKS, CREATE NEW STOCK DIALOG
            flag = if(StorageData.storageKeys.size == 0){
                //ADD STOCK DIALOG
                showAddDialog()
                //RETURN VALUE FOR FLAG: 0, SO THAT THE NEW STOCK OPENS AFTER A LEVEL DIALOG TOO
                0
            }else{
                // The default is used only when it exists and this activity was started with
                // previous = "main"; otherwise the list is shown.
                if (!preferences.contains("DefaultKey") || previous != "main") {
                    //LEVEL DIALOG
                    if(flag == 0){
                        flag++
                        showItemDialog()
                    }
                    //RETURN VALUE FOR FLAG
                    flag
                }
                else {
                    // flag guards against a later data emission starting ContainerActivity a
                    // second time.
                    if(flag == 0) {
                        //RETURN VALUE FOR FLAG
                        flag++
                        //LOAD DEFAULT ITEM LEVEL INTO APP
                        StorageData.activeKey = preferences.getString("DefaultKey", "null")
                        StorageData.activeName = preferences.getString("DefaultName", "null")

                        //START ACTVITY WITHOUT CREATING ITEM DIALOG,
                        //USING THE CURRENTLY SET UP VALUE AS A DEFAULT VALUE
                        items_dismiss()
                        val containerActivity = Intent(this, ContainerActivity::class.java);
                        startActivity(containerActivity)
                        finish()
                    }
                    //RETURN VALUE FOR FLAG
                    flag
                }
            }
        })
    }

    //DISMISS DIALOGS BEFORE THIS ACTIVITY CLOSES, IF ANY IS FOUND
    override fun onDestroy() {
        // A dialog still showing when the activity is destroyed would leak its window, so it is
        // dismissed first.
        items_dismiss()
        super.onDestroy()
    }

    @SuppressLint("InflateParams")
    //DIALOG TO ADD NEW ITEMS
    private fun showAddDialog(){
        //CLEAR THE ACTIVE ITEM
        StorageData.activeKey = null

        //SETUP
        val itemAdd = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_rounded)
        val itemName = EditText(this)
        itemName.requestFocus()
        itemName.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_SENTENCES

        //POPULATING THE DIALOG
        itemAdd.setMessage(R.string.new_storage_details)
        itemAdd.setTitle(R.string.new_storage_title)
        itemAdd.setView(itemName)

        //BUTTON HANDLING
        itemAdd.setPositiveButton(R.string.create, null)

        // getButton returns null until the dialog is shown, so the click listener is replaced in
        // the show listener. Replacing it keeps an empty name from closing the dialog.
        val dialog = itemAdd.create()

        //CUSTOMIZING BUTTON CLICK LISTENER
        dialog.setOnShowListener {button ->
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                //PRESSED BUTTON BEHAVIOR
                val key = itemName.text.toString()
                // Sets an error and leaves the dialog open. A name of only spaces is not empty and
                // is accepted.
                if(key.isEmpty()){
                    itemName.error = this.getString(R.string.empty_name)
                }else{
                    // button is the DialogInterface passed to the show listener, not a button
                    // view.
                    button.dismiss()
                    //SET STORAGE DETAILS
                    StorageData.activeName = key
                    StorageData.storage = Storage(key)
                    //SAVE NEW STOCK
                    StorageData.save(this)

                    //SET ACTIVE STOCK AND START CONTAINER ACTIVITY
                    if(flag == 0) {
                        flag++
                        dialog.dismiss()
                        items_dismiss()
                        finish()
                        // finish() only schedules closing, so this start still goes through.
                        startActivity(Intent(this, ContainerActivity::class.java))
                    }
                    finish()
                }
            }
        }

        // Back and outside touches cannot close it; only a non-empty name does.
        dialog.setCancelable(false)
        alert = dialog
        dialog.show()
    }

    //PRIMARY ITEM DIALOG
    @SuppressLint("InflateParams")
    private fun showItemDialog(){
        //CLEAR THE ACTIVE ITEM, SO THAT OK ASKS FOR A CHOICE UNLESS ONE IS MADE HERE
        StorageData.activeKey = null

        //ARRAYS TO HOLD THE DATA
        val itemNames = arrayOfNulls<String>(StorageData.storageKeys.size)


        //GET NAMES FROM THE RETURNED ITEMS
        for(x in 0 until StorageData.storageKeys.size) {
            // Column 0 of each entry is the storage key, column 1 its display name.
            itemNames[x] = StorageData.storageKeys[x][1]
        }

        //LAYOUT INFLATOR
        val inflater = this.layoutInflater
        //PREPARE DIALOG DESIGN
        val body = inflater.inflate(R.layout.dialog_storage, null)
        val list = body.findViewById<ListView>(R.id.levels_list)
        val default = body.findViewById<CheckBox>(R.id.levels_keep)

        //ITEM LISTING
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, itemNames)
        // i indexes itemNames, which follows storageKeys order, so it maps straight back to the
        // key.
        list.onItemClickListener = AdapterView.OnItemClickListener { _, _, i, _ ->
            //SAVE THE ACTIVE ITEM
            StorageData.activeKey = StorageData.storageKeys[i][0]
            StorageData.activeName = StorageData.storageKeys[i][1]
        }

        //SELECT THE SINGLE ITEM THAT WAS RETURNED
        if(StorageData.storageKeys.size == 1){
            // A single storage is preselected and made active, so OK works without a tap.
            list.setItemChecked(0, true)
            //Setting the active item to the one that was selected
            StorageData.activeKey = StorageData.storageKeys[0][0]
            StorageData.activeName = StorageData.storageKeys[0][1]
        }

        //PREPARE THE DIALOG
        val itemBuilder = MaterialAlertDialogBuilder(this, R.style.MaterialAlertDialog_rounded)
        itemBuilder.setView(body)

        //BUTTON HANDLING
        itemBuilder.setPositiveButton(android.R.string.ok) { _, _->
            //IF THE DEFAULT OPTION IS CHECKED, THE ACTIVE ITEM IS SAVED INTO THE SHARED PREFERENCES
            if(default.isChecked) {
                // Stores the current active storage as the default; apply() writes asynchronously.
                val preferences = PreferenceManager.getDefaultSharedPreferences(this).edit()
                preferences.putString("DefaultKey", StorageData.activeKey)
                preferences.putString("DefaultName", StorageData.activeName)
                preferences.apply()
            }
            //IF THE DEFAULT ITEM WAS SAVED BUT HAS LATER ON BEEN UNCHECK, THAN IT IS REMOVED
            //FROM THE SHARED PREFERENCES
            if(!default.isChecked){
                // Unchecking clears a default saved on an earlier run.
                val preferences = PreferenceManager.getDefaultSharedPreferences(this).edit()
                preferences.remove("DefaultKey")
                preferences.remove("DefaultName")
                preferences.apply()
            }
            //IF THERE WAS AN ITEM SELECTED
            if(StorageData.activeKey == null){
                // Reached when more than one storage exists and none was tapped. The dialog
                // reopens after the positive button has closed this one.
                Toast.makeText(this, R.string.empty_storage, Toast.LENGTH_LONG).show()
                //RECURSIVE CALL
                flag++
                showItemDialog()
            }else{
                items_dismiss()
                //START CONTAINER ACTIVITY
                val containerActivity = Intent(this, ContainerActivity::class.java);
                startActivity(containerActivity)
                finish()
            }
        }

        //CREATE NEW ITEM OPTION
        itemBuilder.setNegativeButton(R.string.create_new){_, _ ->
            flag = 0 //RESET FLAG TO 0 (so the dialog will appear)
            //ADD ITEM DIALOG CALL
            showAddDialog()
        }

        //DIALOG CANCELABLE
        itemBuilder.setCancelable(false)

        //SHOWING DIALOG
        val dialog = itemBuilder.create()
        // Kept so items_dismiss can close it. Only the most recent item or add dialog is referenced.
        alert = dialog
        dialog.show()
    }

    //ONLY KEEPING FIREBASE STORAGES THE CURRENT USER HAVE ACCESS TO. REMOVING ALL OTHER VALUES
    private fun updateStorageList(){
        //FIREBASE DATA SETTER;
        val fireBaseDataSetter = FireBaseDataSetter()

        //EXECUTE LOOP TO CHECK THE STORAGES IN THE FRIDGE
        for(item in StorageData.storageKeys) {
            // Children under Read are matched against User.UID, so a storage stays only if the
            // current user is listed there.
            val database = FirebaseDatabase.getInstance().reference.child("Datas/" + item[0] + "/Read")
            // One asynchronous read per storage; results arrive after the observer has already
            // built its dialog.
            database.addListenerForSingleValueEvent(object : ValueEventListener {
                override fun onDataChange(dataSnapshot: DataSnapshot) {
                    var match = false
                    val dataFormatter = FireBaseDataFormatter(dataSnapshot)
                    for (x in dataFormatter.getKeys()) {
                        if (x == User.getUID()) {
                            match = true
                            break
                        }
                    }
                    //IF IT DOESNT MATCH, REMOVE
                    if (!match) {
                        // Removal is keyed by the user's email, not the UID.
                        fireBaseDataSetter.removeStorage(item[0], User.getEmail())
                    }
                }

                override fun onCancelled(databaseError: DatabaseError) {
                    Log.i("Error", databaseError.toString())
                }

            })
        }
    }

    //DISMISS ITEM DIALOG
    private fun items_dismiss(){
        // alert is null if no item dialog was ever shown.
        alert?.dismiss()
    }
}
