/*
 * Holds a named list of items; the no-argument constructor leaves name unset, so reading it throws
 * until it is assigned.
 */
package com.torlevio.admin.fridge_5.model

import android.util.Log

class Bracket {
    var items = arrayListOf<Item>()
    lateinit var name:String

    constructor()
    constructor(n:String) {
        name = n
    }

    fun add(aru: Item) {
        items.add(aru)
    }
    fun remove(position:Int){
        items.removeAt(position)
    }
    fun clear(){
        items.clear()
    }
    fun LogAll(){
        Log.i("Bracket", name)
        for ( i in items.indices) {
            items[i].LogAll()
        }
    }
}
