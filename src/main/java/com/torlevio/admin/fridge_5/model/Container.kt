/*
 * Groups brackets under a name, merging a bracket into an existing one with the same name instead
 * of storing a duplicate. The items property builds a fresh list of bracket names on every read,
 * and LogAll logs the container name before each bracket.
 */
package com.torlevio.admin.fridge_5.model

import android.util.Log

class Container {
    var brackets = arrayListOf<Bracket>()
    lateinit var name:String

    constructor()
    constructor(n:String){
        name = n
    }

    // Merges the items into the first bracket with the same name, or adds the bracket if none exists
    fun add(bracket: Bracket) {
        var exists = -1
        for ( i in brackets.indices){
            if (brackets[i].name == bracket.name) {
                exists =i
                break
            }
        }

        if(exists == -1)
            brackets.add(bracket)
        else{
            for (i in bracket.items.indices) {
                brackets[exists].add(bracket.items[i])
            }
        }
    }
    fun remove(position:Int){
        brackets.removeAt(position)
    }
    fun clear(){
        brackets.clear()
    }
    val items: ArrayList<String> get() {
        var items = arrayListOf<String>()
        for ( i in brackets.indices){
            items.add(brackets[i].name)
        }
        return items
    }
    fun LogAll(){
        Log.i("Fridge", name)
        for ( i in brackets.indices) {
            brackets[i].LogAll()
        }
    }
}
