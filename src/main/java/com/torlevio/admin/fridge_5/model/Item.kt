/*
 * Plain record of one stored item whose six fields, amount and dates included, are all strings set
 * together by the six-argument constructor; the empty constructor leaves them unset.
 */
package com.torlevio.admin.fridge_5.model

import android.util.Log

class Item {

    lateinit var name:String
    lateinit var category:String
    lateinit var amount:String
    lateinit var unit:String
    lateinit var added:String
    lateinit var expire:String

    constructor()
    constructor(nev:String, kategoria:String, mennyiseg:String, mertekegyseg:String, hozzadas:String, lejarat:String){
        name = nev
        category = kategoria
        amount = mennyiseg
        unit = mertekegyseg
        added = hozzadas
        expire = lejarat
    }
    fun LogAll() {
        Log.i("Item", name + " - " + category + " - " + amount + " - " + unit + " - " + added + " - " + expire)
    }
}
