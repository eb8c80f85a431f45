package com.torlevio.admin.fridge_5

import android.content.Context

import com.torlevio.admin.fridge_5.model.Bracket
import com.torlevio.admin.fridge_5.model.Container
import com.torlevio.admin.fridge_5.model.Storage

object StorageData {
    // a unique key for accessing databases on firebase that also points to a given storage
    var activeKey: String? = null
    var activeName: String? = null

    // the categories of a given storage
    var categories = arrayListOf<String>()
    // storage is the format to collect data as a container for a storage
    var storage = Storage()
    // keys to access the databases
    var storageKeys = arrayListOf<Array<String>>()
    // indices of the selected container and bracket
    var selectedContainer = 0
    var selectedBracket = 0

    // Write, Read and UpdateCategories once a change to a corresponding structure was made
    fun save(context: Context) {
            /// write the database
            FireBaseDataSetter().setStorage(context, storage)

    }

    /**
     * Sends the whole in-memory storage, so callers change StorageData first and call this
     * afterwards.
     */
    fun update(context: Context) {
        /// write the database
            FireBaseDataSetter().updateStorage(storage, context)
        }

    fun updateCategory() {
        /// write the database
            FireBaseDataSetter().updateCategory(categories)
    }
    /**
     * Both getters index by the selected positions without a bounds check. They throw
     * IndexOutOfBoundsException if storage is replaced or shrinks below those indices.
     */
    val activeContainer: Container
        get() = storage.containers[selectedContainer]


    val activeBracket: Bracket
        get() = storage.containers[selectedContainer].brackets[selectedBracket]

    val itemNameDataList: Array<String>
        get() {
            // A set, so a name stored in several brackets appears once. mutableSetOf keeps
            // first-seen order, and empty storage gives an empty array.
            val list = mutableSetOf<String>()
            for (containerIndex in storage.containers.indices) {
                for (bracketIndex in storage.containers[containerIndex].brackets.indices) {
                    for (itemIndex in storage.containers[containerIndex].brackets[bracketIndex].items.indices) {
                        list.add( storage.containers[containerIndex].brackets[bracketIndex].items[itemIndex].name)
                    }
                }
            }
            return list.toTypedArray()
        }

}
