// Stand-in for Firebase's DataSnapshot, ValueEventListener, DatabaseError and DatabaseException:
// what the in-process database of FirebaseDatabase.kt (stubs/) hands to the app.
package com.google.firebase.database

class DataSnapshot internal constructor(val key: String?, private val node: Any?) {

    /** Leaves as they are; a node whose keys are all small integers as a List, other nodes as a Map. */
    val value: Any?
        get() = plain(node)

    val children: Iterable<DataSnapshot>
        get() = (node as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    fun <T> getValue(valueType: Class<T>): T? =
        if (node == null) null else FirebaseDatabase.mapper.convertValue(plain(node), valueType)

    override fun toString() = "DataSnapshot { key = $key, value = $value }"

    private companion object {
        fun plain(node: Any?): Any? {
            if (node !is Map<*, *>) return node
            val indices = node.keys.map { (it as String).toIntOrNull() ?: -1 }
            if (indices.all { it >= 0 } && indices.max() < 2 * indices.size) {
                val list = ArrayList<Any?>(List(indices.max() + 1) { null })
                node.forEach { (k, v) -> list[(k as String).toInt()] = plain(v) }
                return list
            }
            return node.entries.associateTo(LinkedHashMap()) { (k, v) -> k as String to plain(v) }
        }
    }
}

interface ValueEventListener {
    fun onDataChange(dataSnapshot: DataSnapshot)
    fun onCancelled(databaseError: DatabaseError)
}

class DatabaseError private constructor(val code: Int, val message: String) {

    fun toException() = DatabaseException("Firebase Database error: $message")

    override fun toString() = "DatabaseError: $message"

    companion object {
        const val PERMISSION_DENIED = -3

        internal fun permissionDenied() = DatabaseError(PERMISSION_DENIED, "Permission denied")
    }
}

class DatabaseException(message: String) : RuntimeException(message)
