/*
 * Wraps one database snapshot and reads it back either as a Storage object or as lists built from
 * its direct children, where each child's value is turned into text through a string template.
 * Keys and values come out in the snapshot's own child order.
 */
package com.torlevio.admin.fridge_5

import com.torlevio.admin.fridge_5.model.Storage
import com.google.firebase.database.DataSnapshot

class FireBaseDataFormatter(var dataSnapshot: DataSnapshot) {

    fun getStorage(): Storage? = dataSnapshot.getValue<Storage>(Storage::class.java)
    fun getKeys(): ArrayList<String?>{
        var temp = ArrayList<String?>()
        for(snap in dataSnapshot.children){
            temp.add(snap.key)
        }
        return temp
    }

    fun getValues(): ArrayList<String>{
        var temp = ArrayList<String>()
        for(snap in dataSnapshot.children){
            temp.add("${snap.value}")
        }
        return temp
    }

    fun getAllData(): ArrayList<Array<String>>{
        var temp = ArrayList<Array<String>>()
        for(snap in dataSnapshot.children){
            temp.add(arrayOf<String>(snap.key!!,"${snap.value}"))
        }
        return temp
    }

    /**
     * Keeps overwriting with each child's key, so the result is the last child's key, or an empty
     * string when there are no children.
     */
    fun getUid(): String{
        var uid = ""
        for(snap in dataSnapshot.children){
            uid = snap.key!!
        }
        return uid
    }


}
