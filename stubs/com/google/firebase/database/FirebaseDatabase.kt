// Stand-in for the Firebase Realtime Database (server and client), which no registry here serves:
// a small working database held in memory in this process. Values form a JSON-like tree of maps
// and leaves; model objects go in and out through their bean properties (Jackson), lists are
// stored as children "0", "1", ...; value listeners get the current snapshot at once and again
// after every change at, above or below their path, always on the main thread. Like Firebase's
// default rules it serves a signed-in user only (see FirebaseAuth in stubs/): a signed-out
// user's write fails with "Permission denied", and signing out cancels every live listener.
// Like the server's rules for the sharing levels, a write under Datas/<key>/ fails the same way
// and changes nothing, unless the storage has no Owner yet, the user is under its Owner, the user
// is under its Write and the write goes under Storage or Categories, or the write removes the
// user's own entry under Read, Write or Owner. Reads stay open to signed-in users.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.MapperFeature
import com.fasterxml.jackson.databind.json.JsonMapper
import com.google.firebase.auth.FirebaseAuth
import java.util.TreeMap

class FirebaseDatabase private constructor() {

    private class Registration(val path: List<String>, val listener: ValueEventListener, val once: Boolean) {
        var active = true
        var last: Any? = Any() // the node last delivered; nothing equals this first value
    }

    private var root: Any? = null
    private val registrations = mutableListOf<Registration>()
    private var lastPushTime = 0L

    val reference: DatabaseReference
        get() = DatabaseReference(this, emptyList())

    init {
        FirebaseAuth.getInstance().addAuthStateListener { auth ->
            if (auth.currentUser == null) cancelAll()
        }
    }

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, split(path))

    /** The tree lives in memory only; accepted so that the app's start-up call works. */
    fun setPersistenceEnabled(enabled: Boolean) {}

    internal fun post(action: () -> Unit) {
        Handler(Looper.getMainLooper()).post(action)
    }

    /** Time-ordered, so that children added by push() keep the order in which they were added. */
    internal fun newKey(): String {
        lastPushTime = maxOf(System.currentTimeMillis(), lastPushTime + 1)
        return "-" + lastPushTime.toString(36).padStart(10, '0')
    }

    private fun read(path: List<String>): Any? =
        path.fold(root) { node, key -> (node as? Map<*, *>)?.get(key) }

    /** Returns the error the write completes with, or null when it was done. */
    internal fun write(path: List<String>, value: Any?): DatabaseError? {
        val uid = FirebaseAuth.getInstance().currentUser?.uid ?: return DatabaseError.permissionDenied()
        if (path.size > 1 && path[0] == "Datas") {
            fun listed(level: String) = (read(listOf("Datas", path[1], level)) as? Map<*, *>)?.containsKey(uid) == true
            val allowed = read(listOf("Datas", path[1], "Owner")) == null || listed("Owner") ||
                path.getOrNull(2) in listOf("Storage", "Categories") && listed("Write") ||
                value == null && path.size == 4 && path[2] in listOf("Read", "Write", "Owner") && path[3] == uid
            if (!allowed) return DatabaseError.permissionDenied()
        }
        root = replace(root, path, toTree(value))
        for (registration in registrations.toList()) {
            val listened = registration.path
            val related = listened.size <= path.size && path.subList(0, listened.size) == listened ||
                path.size <= listened.size && listened.subList(0, path.size) == path
            if (related) deliver(registration)
        }
        return null
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, once: Boolean) {
        if (FirebaseAuth.getInstance().currentUser == null) {
            post { listener.onCancelled(DatabaseError.permissionDenied()) }
            return
        }
        val registration = Registration(path, listener, once)
        registrations.add(registration)
        deliver(registration)
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) {
        for (registration in registrations.filter { it.path == path && it.listener === listener }) {
            registration.active = false
            registrations.remove(registration)
        }
    }

    private fun deliver(registration: Registration) {
        val node = read(registration.path)
        if (node == registration.last) return
        registration.last = node
        if (registration.once) registrations.remove(registration)
        val snapshot = DataSnapshot(registration.path.lastOrNull(), node)
        post { if (registration.active) registration.listener.onDataChange(snapshot) }
    }

    private fun cancelAll() {
        for (registration in registrations.toList()) {
            registration.active = false
            post { registration.listener.onCancelled(DatabaseError.permissionDenied()) }
        }
        registrations.clear()
    }

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance

        internal val mapper: JsonMapper = JsonMapper.builder()
            .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
            .disable(MapperFeature.USE_GETTERS_AS_SETTERS)
            .build()

        /** Firebase's key order: integer keys first, by value, then the others as text. */
        private val keyOrder = Comparator<String> { a, b ->
            val x = a.toIntOrNull()
            val y = b.toIntOrNull()
            when {
                x != null && y != null -> x.compareTo(y)
                x != null -> -1
                y != null -> 1
                else -> a.compareTo(b)
            }
        }

        internal fun split(path: String): List<String> = path.split('/').filter { it.isNotEmpty() }

        /** A copy of node with value at path; a null value removes it, and emptied parents go too. */
        private fun replace(node: Any?, path: List<String>, value: Any?): Any? {
            if (path.isEmpty()) return value
            val children = TreeMap<String, Any>(keyOrder)
            if (node is Map<*, *>) node.forEach { (k, v) -> children[k as String] = v!! }
            val child = replace(children[path[0]], path.subList(1, path.size), value)
            if (child == null) children.remove(path[0]) else children[path[0]] = child
            return children.ifEmpty { null }
        }

        private fun toTree(value: Any?): Any? = value?.let { fromJson(mapper.valueToTree(it)) }

        private fun fromJson(node: JsonNode): Any? {
            val children = TreeMap<String, Any>(keyOrder)
            when {
                node.isObject -> node.fields().forEach { (k, v) -> fromJson(v)?.let { children[k] = it } }
                node.isArray -> node.forEachIndexed { i, v -> fromJson(v)?.let { children["$i"] = it } }
                node.isNull -> return null
                node.isIntegralNumber -> return node.longValue()
                node.isNumber -> return node.doubleValue()
                node.isBoolean -> return node.booleanValue()
                else -> return node.asText()
            }
            return children.ifEmpty { null }
        }
    }
}
