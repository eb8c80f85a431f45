// Stand-in for Firebase's Query and DatabaseReference: paths into the in-process database of
// FirebaseDatabase.kt (stubs/), with the members that the app calls.
package com.google.firebase.database

open class Query internal constructor(
    internal val database: FirebaseDatabase,
    internal val path: List<String>
) {
    fun addValueEventListener(listener: ValueEventListener): ValueEventListener {
        database.listen(path, listener, false)
        return listener
    }

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        database.listen(path, listener, true)
    }

    fun removeEventListener(listener: ValueEventListener) {
        database.unlisten(path, listener)
    }

    /** Everything is in memory, so every path is always in sync. */
    fun keepSynced(keepSynced: Boolean) {}

    override fun toString() = "/" + path.joinToString("/")
}

class DatabaseReference internal constructor(database: FirebaseDatabase, path: List<String>) :
    Query(database, path) {

    fun interface CompletionListener {
        fun onComplete(error: DatabaseError?, ref: DatabaseReference)
    }

    val key: String?
        get() = path.lastOrNull()

    fun child(pathString: String) = DatabaseReference(database, path + FirebaseDatabase.split(pathString))

    fun push() = child(database.newKey())

    fun setValue(value: Any?) = setValue(value, null)

    fun setValue(value: Any?, listener: CompletionListener?) {
        val error = database.write(path, value)
        if (listener != null) database.post { listener.onComplete(error, this) }
    }

    fun removeValue() = setValue(null)
}
