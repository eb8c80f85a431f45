/*
 * Top of the model: a named storage holds containers, which hold brackets, which hold items.
 * Adding a container merges it by name, and that merge passes each bracket through Container.add,
 * so brackets merge by name as well. getContainerByName returns the first container whose name
 * matches, or null.
 */
package com.torlevio.admin.fridge_5.model

import android.util.Log

class Storage {

    var containers = arrayListOf<Container>()
    lateinit var name: String

    constructor()

    constructor(name: String){
        this.name = name
    }

    /**
     * The given list becomes the backing list itself, so later changes through this storage show
     * in the caller's list.
     */
    constructor(name: String, containers: ArrayList<Container>)  {
        this.name = name
        this.containers = containers
    }

    // Merges the brackets into the first container with the same name, or adds the container if none exists
    fun add(container: Container) {
        var exists = -1
        for ( i in containers.indices){
            if (containers[i].name == container.name) {
                exists =i
                break
            }
        }

        if(exists == -1)
            containers.add(container)
        else{
            for (i in container.brackets.indices) {
                containers[exists].add(container.brackets[i])
            }
        }
    }

    fun remove(position: Int) {
        containers.removeAt(position)
    }

    fun clear() {
        containers.clear()
    }

    /**
     * Rebuilt on each read, so edits to the returned list do not change containers.
     */
    val items: ArrayList<String> get() {
        var items = arrayListOf<String>()
        for ( i in containers.indices){
            items.add(containers[i].name)
        }
        return items
    }

    fun LogAll() {
        Log.i("Huto", name)
        for ( i in containers.indices) {
            containers[i].LogAll()
        }
    }

    fun getContainerByName(name:String):Container?{
        var iterator = containers.iterator()
        while(iterator.hasNext()){
            var container = iterator.next()
            if(container.name == name){
                return container
            }
        }
        return null
    }
}
