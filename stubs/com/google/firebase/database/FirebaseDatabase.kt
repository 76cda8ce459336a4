// Stand-in for the Firebase Realtime Database (firebase-database, not served): a small working in-memory database, one tree per URL.
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.lang.reflect.Modifier
import java.util.TreeMap

class FirebaseDatabase private constructor(val url: String) {
    private val root = TreeMap<String, Any?>()
    private val listeners = mutableListOf<Registration>()
    private var lastPushTime = 0L
    private var pushCounter = 0

    private class Registration(val path: List<String>, val listener: ValueEventListener, var last: Any?)

    fun getReference(path: String): DatabaseReference = DatabaseReference(this, segments(path))

    internal fun read(path: List<String>): DataSnapshot = synchronized(this) { DataSnapshot(path.lastOrNull(), copy(valueAt(path))) }

    /** Writes each value at its path (relative to base) as one change, then tells the listeners whose data changed. */
    internal fun write(base: List<String>, values: Map<List<String>, Any?>): Task<Void> {
        if (unreachable) return Tasks.forException(DatabaseError.networkError().toException())
        val fired = synchronized(this) {
            val now = System.currentTimeMillis()
            for ((rel, value) in values) {
                val path = base + rel
                put(path, resolve(toTree(value), valueAt(path), now))
            }
            listeners.mapNotNull { r ->
                val value = copy(valueAt(r.path))
                if (value == r.last) null else { r.last = value; r to DataSnapshot(r.path.lastOrNull(), value) }
            }
        }
        fired.forEach { (r, snap) -> post { if (synchronized(this) { r in listeners }) r.listener.onDataChange(snap) } }
        return Tasks.forResult<Void>(null)
    }

    internal fun listen(path: List<String>, listener: ValueEventListener, keep: Boolean) {
        if (unreachable) { post { listener.onCancelled(DatabaseError.networkError()) }; return }
        val snap = read(path)
        val r = Registration(path, listener, snap.getValue())
        if (keep) synchronized(this) { listeners.add(r) }
        post { if (!keep || synchronized(this) { r in listeners }) listener.onDataChange(snap) }
    }

    internal fun unlisten(path: List<String>, listener: ValueEventListener) = synchronized(this) {
        listeners.removeAll { it.path == path && it.listener === listener }
    }

    /** A new child key: 8 characters of time then 12 of a counter, so keys sort in the order they were made. */
    internal fun pushKey(): String = synchronized(this) {
        val chars = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz"
        val now = System.currentTimeMillis()
        pushCounter = if (now == lastPushTime) pushCounter + 1 else 0
        lastPushTime = now
        var t = now
        val time = CharArray(8) { chars[0] }
        for (i in 7 downTo 0) { time[i] = chars[(t % 64).toInt()]; t /= 64 }
        var c = pushCounter.toLong() + (Math.random() * (1L shl 40)).toLong() * 4096
        val rest = CharArray(12) { chars[0] }
        for (i in 11 downTo 0) { rest[i] = chars[(c % 64).toInt()]; c /= 64 }
        String(time) + String(rest)
    }

    private fun valueAt(path: List<String>): Any? {
        var node: Any? = root
        for (key in path) node = (node as? Map<*, *>)?.get(key) ?: return null
        return node
    }

    @Suppress("UNCHECKED_CAST")
    private fun put(path: List<String>, value: Any?) {
        if (path.isEmpty()) { root.clear(); (value as? Map<String, Any?>)?.let { root.putAll(it) }; return }
        val parents = mutableListOf<MutableMap<String, Any?>>(root)
        for (key in path.dropLast(1)) {
            val next = parents.last()[key] as? MutableMap<String, Any?> ?: TreeMap<String, Any?>()
            parents.last()[key] = next
            parents.add(next)
        }
        if (value == null) parents.last().remove(path.last()) else parents.last()[path.last()] = value
        // Like the real database, a node left without children is gone.
        for (i in path.size - 1 downTo 1) if (parents[i].isEmpty()) parents[i - 1].remove(path[i - 1])
    }

    companion object {
        private val instances = HashMap<String, FirebaseDatabase>()

        /** While true (tests, or a run with -Dstubs.unreachable=true) reads and writes fail as an offline client's do. */
        @JvmStatic @Volatile
        var unreachable: Boolean = System.getProperty("stubs.unreachable") == "true"

        @JvmStatic
        fun getInstance(url: String): FirebaseDatabase = synchronized(instances) { instances.getOrPut(url.trimEnd('/')) { FirebaseDatabase(url) } }

        /** Empties every tree and drops every listener (tests). */
        @JvmStatic
        fun reset() = synchronized(instances) { instances.values.forEach { synchronized(it) { it.root.clear(); it.listeners.clear() } } }

        internal fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

        private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

        /** Turns a written value into the tree's form: maps with string keys, Long, Double, Boolean, String; an object by its fields. */
        private fun toTree(value: Any?): Any? = when (value) {
            null, is String, is Boolean, is Long, is Double -> value
            is Int, is Short, is Byte -> (value as Number).toLong()
            is Float -> value.toDouble()
            is Map<*, *> -> if (ServerValue.isServerValue(value)) value
                else TreeMap<String, Any?>().also { m -> value.forEach { (k, v) -> toTree(v)?.let { m[k.toString()] = it } } }.ifEmpty { null }
            else -> toTree(value.javaClass.declaredFields.filter { !Modifier.isStatic(it.modifiers) && !Modifier.isTransient(it.modifiers) && !it.isSynthetic }
                .associate { it.isAccessible = true; it.name to it.get(value) })
        }

        /** Replaces ServerValue placeholders: the time of the write, or the old number plus the increment. */
        @Suppress("UNCHECKED_CAST")
        private fun resolve(value: Any?, old: Any?, now: Long): Any? = when {
            value is Map<*, *> && ServerValue.isServerValue(value) -> when (val sv = value[".sv"]) {
                "timestamp" -> now
                is Map<*, *> -> {
                    val delta = sv["increment"] as Number
                    when {
                        old is Long && delta is Long -> old + delta
                        old is Number -> old.toDouble() + delta.toDouble()
                        else -> delta
                    }
                }
                else -> null
            }
            value is MutableMap<*, *> -> (value as MutableMap<String, Any?>).apply {
                for (k in keys.toList()) {
                    val v = resolve(get(k), (old as? Map<*, *>)?.get(k), now)
                    if (v == null) remove(k) else put(k, v)
                }
            }.ifEmpty { null }
            else -> value
        }

        private fun copy(value: Any?): Any? =
            if (value is Map<*, *>) TreeMap<String, Any?>().also { m -> value.forEach { (k, v) -> m[k as String] = copy(v) } } else value
    }
}

/** A place in one database's tree. */
class DatabaseReference internal constructor(private val db: FirebaseDatabase, private val path: List<String>) {
    fun child(pathString: String) = DatabaseReference(db, path + FirebaseDatabase.segments(pathString))

    fun push() = DatabaseReference(db, path + db.pushKey())

    fun setValue(value: Any?): Task<Void> = db.write(path, mapOf(emptyList<String>() to value))

    /** Each key may be a slash path below this place; all of them are written as one change. */
    fun updateChildren(update: Map<String, Any?>): Task<Void> = db.write(path, update.mapKeys { FirebaseDatabase.segments(it.key) })

    fun get(): Task<DataSnapshot> =
        if (FirebaseDatabase.unreachable) Tasks.forException(DatabaseException("Client is offline")) else Tasks.forResult(db.read(path))

    fun addListenerForSingleValueEvent(listener: ValueEventListener) = db.listen(path, listener, keep = false)

    fun addValueEventListener(listener: ValueEventListener): ValueEventListener = listener.also { db.listen(path, it, keep = true) }

    fun removeEventListener(listener: ValueEventListener) { db.unlisten(path, listener) }
}

/** The data at one place when it was read. */
class DataSnapshot internal constructor(val key: String?, private val value: Any?) {
    fun exists() = value != null

    fun child(path: String): DataSnapshot {
        var node = value
        val keys = FirebaseDatabase.segments(path)
        for (k in keys) node = (node as? Map<*, *>)?.get(k)
        return DataSnapshot(keys.lastOrNull() ?: key, node)
    }

    val children: List<DataSnapshot> get() = (value as? Map<*, *>)?.map { (k, v) -> DataSnapshot(k as String, v) } ?: emptyList()

    /** The value as read: a Map for a node with children, else Long, Double, Boolean or String; null when nothing is there. */
    fun getValue(): Any? = value

    @Suppress("UNCHECKED_CAST")
    fun <T> getValue(type: Class<T>): T? {
        if (value == null) return null
        val boxed = (type as Class<*>).kotlin.javaObjectType
        return when {
            boxed.isInstance(value) -> value
            value is Number && boxed == Long::class.javaObjectType -> value.toLong()
            value is Number && boxed == Double::class.javaObjectType -> value.toDouble()
            value is Number && boxed == Int::class.javaObjectType -> value.toInt()
            else -> throw DatabaseException("Failed to convert value of type ${value.javaClass.name} to ${type.name}")
        } as T
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)
    fun onCancelled(error: DatabaseError)
}

class DatabaseError(val code: Int, val message: String) {
    fun toException() = DatabaseException("Firebase Database error: $message")

    companion object {
        const val NETWORK_ERROR = -24
        internal fun networkError() = DatabaseError(NETWORK_ERROR, "The operation could not be performed due to a network error")
    }
}

class DatabaseException(message: String) : RuntimeException(message)

/** Placeholders the database fills in when it writes them. */
object ServerValue {
    @JvmField
    val TIMESTAMP: Map<String, String> = mapOf(".sv" to "timestamp")

    @JvmStatic
    fun increment(delta: Long): Any = mapOf(".sv" to mapOf("increment" to delta))

    internal fun isServerValue(value: Map<*, *>) = value.size == 1 && value.containsKey(".sv")
}
