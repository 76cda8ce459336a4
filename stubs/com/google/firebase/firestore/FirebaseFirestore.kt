// Stand-in for Cloud Firestore (firebase-firestore, not served): a small working in-memory document store for the process.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseException
import java.util.Date
import java.util.TreeMap

class FirebaseFirestore private constructor() {
    /** Documents by full path ("wallpapers/abc", "wallpapers/abc/applies/xyz"), each a map of its fields. */
    private val docs = TreeMap<String, Map<String, Any?>>()

    /**
     * Any path is accepted after trimming slashes, whereas real Firestore throws
     * IllegalArgumentException when a collection path has an even number of segments.
     */
    fun collection(path: String) = CollectionReference(this, path.trim('/'))

    fun batch() = WriteBatch(this)

    /**
     * The returned tasks are already complete, so their listeners run without waiting, whereas
     * real Firestore tasks complete asynchronously.
     */
    internal fun read(ref: DocumentReference): Task<DocumentSnapshot> =
        if (unreachable) Tasks.forException(offline("Failed to get document because the client is offline."))
        else Tasks.forResult(DocumentSnapshot(ref, synchronized(this) { docs[ref.path] }))

    internal fun query(collection: String, field: String?, direction: Query.Direction): Task<QuerySnapshot> {
        if (unreachable) return Tasks.forException(offline("Failed to get documents from server."))
        val found = synchronized(this) {
            docs.filterKeys { it.substringBeforeLast('/') == collection }
                .map { (path, data) -> DocumentSnapshot(DocumentReference(this, path), data) }
        }
        // Ordering by a field leaves out the documents that lack it, as the real query does.
        val ordered = if (field == null) found else found.filter { it.get(field) != null }
            .sortedWith { a, b -> compareValues(a.get(field), b.get(field)) }
            .let { if (direction == Query.Direction.DESCENDING) it.reversed() else it }
        return Tasks.forResult(QuerySnapshot(ordered))
    }

    /** Applies every write or none: values are checked and resolved before any document changes. */
    internal fun commit(writes: List<Triple<DocumentReference, Map<String, Any?>, Boolean>>): Task<Void> {
        // While unreachable, writes fail at once with UNAVAILABLE, whereas real Firestore applies
        // offline writes locally and leaves their task pending until the server acknowledges them.
        if (unreachable) return Tasks.forException(offline("Failed to write because the client is offline."))
        val now = Date()
        synchronized(this) {
            val staged = LinkedHashMap<String, Map<String, Any?>>()
            for ((ref, data, merge) in writes) {
                val old = staged[ref.path] ?: docs[ref.path]
                staged[ref.path] = merged(if (merge) old else null, data, old, now)
            }
            docs.putAll(staged)
        }
        return Tasks.forResult<Void>(null)
    }

    companion object {
        private val instance = FirebaseFirestore()

        /** While true (tests, or a run with -Dstubs.unreachable=true) reads and writes fail as an offline client's do. */
        @JvmStatic @Volatile
        var unreachable: Boolean = System.getProperty("stubs.unreachable") == "true"

        @JvmStatic
        fun getInstance() = instance

        /** Removes every document (tests). */
        @JvmStatic
        fun reset() = synchronized(instance) { instance.docs.clear() }

        private fun offline(message: String) = FirebaseFirestoreException(message, FirebaseFirestoreException.Code.UNAVAILABLE)

        /** Writes data over base (null: a fresh document), nested maps merged, FieldValues resolved against old. */
        private fun merged(base: Map<*, *>?, data: Map<*, *>, old: Map<*, *>?, now: Date): Map<String, Any?> {
            val out = TreeMap<String, Any?>()
            base?.forEach { (k, v) -> out[k as String] = v }
            for ((k, v) in data) {
                val key = k as String
                out[key] = when (v) {
                    is FieldValue.Increment -> when (val was = old?.get(key)) {
                        is Long -> if (v.by is Long) was + v.by else was + v.by.toDouble()
                        is Double -> was + v.by.toDouble()
                        else -> v.by
                    }
                    is FieldValue.ServerTimestamp -> now
                    is Map<*, *> -> merged(base?.get(key) as? Map<*, *>, v, old?.get(key) as? Map<*, *>, now)
                    else -> value(v)
                }
            }
            return out
        }

        /**
         * Lists, Timestamps, GeoPoints and other types that real Firestore stores are rejected
         * here with IllegalArgumentException.
         */
        private fun value(v: Any?): Any? = when (v) {
            null, is String, is Boolean, is Long, is Double, is Date -> v
            is Int, is Short, is Byte -> (v as Number).toLong()
            is Float -> v.toDouble()
            else -> throw IllegalArgumentException("Invalid data. Unsupported type: ${v.javaClass.name}")
        }

        /** Orders mixed values the way Firestore does: booleans, numbers, dates, strings. */
        private fun compareValues(a: Any?, b: Any?): Int {
            fun rank(v: Any?) = when (v) { is Boolean -> 0; is Number -> 1; is Date -> 2; is String -> 3; else -> 4 }
            if (rank(a) != rank(b)) return rank(a) - rank(b)
            return when (a) {
                is Boolean -> a.compareTo(b as Boolean)
                is Number -> a.toDouble().compareTo((b as Number).toDouble())
                is Date -> a.compareTo(b as Date)
                is String -> a.compareTo(b as String)
                else -> 0
            }
        }
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val orderField: String? = null,
    private val direction: Direction = Direction.ASCENDING
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) = Query(firestore, collectionPath, field, direction)

    fun get(): Task<QuerySnapshot> = firestore.query(collectionPath, orderField, direction)
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A new document with a fresh 20-character id. */
    fun document(): DocumentReference {
        val chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
        return document(String(CharArray(20) { chars[(Math.random() * chars.length).toInt()] }))
    }

    fun document(path: String) = DocumentReference(firestore, "$collectionPath/${path.trim('/')}")
}

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(path: String) = CollectionReference(firestore, "${this.path}/${path.trim('/')}")

    fun get(): Task<DocumentSnapshot> = firestore.read(this)

    fun set(data: Map<String, Any?>): Task<Void> = firestore.commit(listOf(Triple(this, data, false)))
}

class DocumentSnapshot internal constructor(val reference: DocumentReference, val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists() = data != null

    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed(field)

    fun getBoolean(field: String): Boolean? = typed(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    private inline fun <reified T> typed(field: String): T? = when (val v = get(field)) {
        null -> null
        is T -> v
        else -> throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>)

class WriteBatch internal constructor(private val firestore: FirebaseFirestore) {
    private val writes = mutableListOf<Triple<DocumentReference, Map<String, Any?>, Boolean>>()

    fun set(ref: DocumentReference, data: Map<String, Any?>) = apply { writes.add(Triple(ref, data, false)) }

    fun set(ref: DocumentReference, data: Map<String, Any?>, options: SetOptions) = apply { writes.add(Triple(ref, data, options.merge)) }

    fun commit(): Task<Void> = firestore.commit(writes.toList())
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge() = SetOptions(true)
    }
}

/** Values the store works out when it writes them. */
sealed class FieldValue {
    internal class Increment(val by: Number) : FieldValue()
    internal object ServerTimestamp : FieldValue()

    companion object {
        /**
         * Only Long increments exist here, whereas the real FieldValue also takes a double and
         * offers delete, arrayUnion and arrayRemove.
         */
        @JvmStatic
        fun increment(by: Long): FieldValue = Increment(by)

        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp
    }
}

class FirebaseFirestoreException(message: String, val code: Code) : FirebaseException(message) {
    /**
     * Only two codes exist here, whereas the real Code enum has many more, such as OK, NOT_FOUND
     * and PERMISSION_DENIED.
     */
    enum class Code { ABORTED, UNAVAILABLE }
}
