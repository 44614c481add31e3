// Stand-in for Cloud Firestore (com.google.firebase.firestore), a database server that can't be
// had here: a small in-memory document store doing the operations and queries that the app uses.
// Writes apply at once; tasks and snapshot listeners call back on the main thread, as the real
// client does, and a listener fires at once and again after every write that changes its result.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.Timestamp
import java.util.Date

class FirebaseFirestore private constructor() {
    private val collections = HashMap<String, LinkedHashMap<String, Map<String, Any?>>>()
    private val watches = ArrayList<Watch<*>>()
    private val mainThread = Handler(Looper.getMainLooper())
    private var lastServerTime = Timestamp(0, 0)

    fun collection(collectionPath: String) = CollectionReference(this, collectionPath)

    /** Empties the store and drops every listener. */
    fun clearPersistence(): Task<Void> {
        // Empties all stored data and drops every listener whenever it is called. Firestore's
        // clearPersistence clears only the local cache, leaves server data, and fails while the
        // instance is running.
        collections.clear()
        watches.clear()
        return Tasks.forResult(null)
    }

    internal fun documents(collection: String) = collections.getOrPut(collection) { LinkedHashMap() }

    internal fun write(collection: String, id: String, data: Map<String, Any?>?) {
        if (data == null) documents(collection).remove(id) else documents(collection)[id] = data
        watches.toList().forEach { it.refresh() }
    }

    internal fun <T> listen(compute: () -> T, listener: EventListener<T>): ListenerRegistration {
        val watch = Watch(compute, listener)
        watches.add(watch)
        watch.refresh()
        return ListenerRegistration { watches.remove(watch) }
    }

    /** Turns what the app writes into what Firestore stores: whole numbers as Long, dates as Timestamp, sentinels resolved. */
    internal fun resolve(value: Any?, old: Any?): Any? = when (value) {
        is FieldValue.ServerTimestamp -> serverTime()
        is FieldValue.Increment -> ((old as? Number)?.toLong() ?: 0L) + value.by
        is Int, is Short, is Byte -> (value as Number).toLong()
        is Float -> value.toDouble()
        is Date -> Timestamp(value)
        is Map<*, *> -> value.entries.associate { (k, v) -> k.toString() to resolve(v, null) }
        is Iterable<*> -> value.map { resolve(it, null) }
        is Array<*> -> value.map { resolve(it, null) }
        else -> value
    }

    /** Server times strictly increase, so writes made one after another keep their order. */
    private fun serverTime(): Timestamp {
        // Uses the device clock, stepping 1000 ns past the last value when the clock has not
        // advanced: for example, 5 s + 999,999,000 ns becomes 6 s + 0 ns. Firestore takes the time
        // on its server.
        var time = Timestamp.now()
        if (time <= lastServerTime) {
            val nanos = lastServerTime.nanoseconds + 1000
            time = Timestamp(lastServerTime.seconds + nanos / 1_000_000_000, nanos % 1_000_000_000)
        }
        lastServerTime = time
        return time
    }

    private inner class Watch<T>(val compute: () -> T, val listener: EventListener<T>) {
        private var last: Any? = Unit

        fun refresh() {
            val now = compute()
            if (now == last) return
            last = now
            mainThread.post { if (watches.contains(this)) listener.onEvent(now, null) }
        }
    }

    companion object {
        private val instance = FirebaseFirestore()

        @JvmStatic
        fun getInstance() = instance
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

/** Stops a snapshot listener: events not yet delivered are dropped. */
fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String) : Exception(message)

abstract class FieldValue internal constructor() {
    internal object ServerTimestamp : FieldValue()
    internal class Increment(val by: Long) : FieldValue()

    companion object {
        @JvmStatic
        fun serverTimestamp(): FieldValue = ServerTimestamp

        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)
    }
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val path: String,
    private val filters: List<(Map<String, Any?>) -> Boolean> = emptyList(),
    private val orders: List<Pair<String, Direction>> = emptyList(),
    private val limit: Long = Long.MAX_VALUE
) {
    enum class Direction { ASCENDING, DESCENDING }

    private fun where(test: (Map<String, Any?>) -> Boolean) = Query(firestore, path, filters + test, orders, limit)

    fun whereEqualTo(field: String, value: Any?) = where { it.containsKey(field) && same(it[field], value) }

    fun whereNotEqualTo(field: String, value: Any?) = where { it[field] != null && !same(it[field], value) }

    fun whereIn(field: String, values: List<Any?>) = where { doc -> doc.containsKey(field) && values.any { same(doc[field], it) } }

    fun whereArrayContains(field: String, value: Any) = where { doc -> (doc[field] as? List<*>)?.any { same(it, value) } == true }

    fun whereArrayContainsAny(field: String, values: List<Any?>) =
        where { doc -> (doc[field] as? List<*>)?.any { element -> values.any { same(element, it) } } == true }

    /** Documents without the field are left out, as Firestore does. */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING) =
        Query(firestore, path, filters + { doc: Map<String, Any?> -> doc.containsKey(field) }, orders + (field to direction), limit)

    /** Applies after ordering, whatever the order of the calls. */
    fun limit(limit: Long) = Query(firestore, path, filters, orders, limit)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(run())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>) = firestore.listen(::run, listener)

    private fun run(): QuerySnapshot {
        val order = Comparator<Map.Entry<String, Map<String, Any?>>> { a, b ->
            orders.asSequence().map { (field, direction) ->
                compare(a.value[field], b.value[field]) * (if (direction == Direction.DESCENDING) -1 else 1)
            }.firstOrNull { it != 0 } ?: a.key.compareTo(b.key)
        }
        val found = firestore.documents(path).entries.filter { entry -> filters.all { it(entry.value) } }.sortedWith(order)
        return QuerySnapshot(found.take(minOf(limit, Int.MAX_VALUE.toLong()).toInt()).map { QueryDocumentSnapshot(it.key, it.value) })
    }

    private fun same(a: Any?, b: Any?) = if (a is Number && b is Number) a.toDouble() == b.toDouble() else a == firestore.resolve(b, null)

    /** Firestore's order of types: null, booleans, numbers, timestamps, strings, then the rest. */
    private fun compare(a: Any?, b: Any?): Int {
        // Bytes, references, geopoints, arrays and maps share one rank and compare as equal here,
        // unlike Firestore, which orders them further.
        fun rank(v: Any?) = when (v) { null -> 0; is Boolean -> 1; is Number -> 2; is Timestamp -> 3; is String -> 4; else -> 5 }
        if (rank(a) != rank(b)) return rank(a).compareTo(rank(b))
        return when (a) {
            is Boolean -> a.compareTo(b as Boolean)
            is Number -> a.toDouble().compareTo((b as Number).toDouble())
            is Timestamp -> a.compareTo(b as Timestamp)
            is String -> a.compareTo(b as String)
            else -> 0
        }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {

    fun document(): DocumentReference = document((1..20).map { ID_CHARS.random() }.joinToString(""))

    fun document(documentPath: String): DocumentReference {
        require(documentPath.isNotEmpty() && !documentPath.contains('/')) { "Invalid document reference: '$documentPath'" }
        return DocumentReference(firestore, path, documentPath)
    }

    fun add(data: Map<String, Any?>): Task<DocumentReference> {
        val reference = document()
        reference.set(data)
        return Tasks.forResult(reference)
    }

    private companion object {
        const val ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"
    }
}

class DocumentReference internal constructor(
    private val firestore: FirebaseFirestore,
    private val collection: String,
    val id: String
) {
    private fun snapshot() = DocumentSnapshot(id, firestore.documents(collection)[id])

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    fun set(data: Map<String, Any?>): Task<Void> {
        firestore.write(collection, id, data.mapValues { firestore.resolve(it.value, null) })
        return Tasks.forResult(null)
    }

    /** Fails when the document does not exist, as Firestore's update does. */
    fun update(data: Map<String, Any?>): Task<Void> {
        val old = firestore.documents(collection)[id]
            ?: return Tasks.forException(FirebaseFirestoreException("NOT_FOUND: No document to update: $collection/$id"))
        // Field names are taken as whole keys. A dotted path like a.b adds a top-level key instead
        // of updating a nested field as Firestore does.
        firestore.write(collection, id, old + data.mapValues { firestore.resolve(it.value, old[it.key]) })
        return Tasks.forResult(null)
    }

    fun update(field: String, value: Any?) = update(mapOf(field to value))

    fun delete(): Task<Void> {
        firestore.write(collection, id, null)
        return Tasks.forResult(null)
    }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>) = firestore.listen(::snapshot, listener)
}

open class DocumentSnapshot internal constructor(val id: String, val data: Map<String, Any?>?) {

    operator fun get(field: String): Any? = data?.get(field)

    fun getDate(field: String): Date? = getTimestamp(field)?.toDate()

    fun getTimestamp(field: String): Timestamp? = get(field) as? Timestamp

    override fun equals(other: Any?) = other is DocumentSnapshot && id == other.id && data == other.data

    override fun hashCode() = id.hashCode()
}

class QueryDocumentSnapshot internal constructor(id: String, data: Map<String, Any?>) : DocumentSnapshot(id, data)

class QuerySnapshot internal constructor(private val documents: List<QueryDocumentSnapshot>) : Iterable<QueryDocumentSnapshot> {

    val isEmpty get() = documents.isEmpty()

    fun size() = documents.size

    override fun iterator() = documents.iterator()

    override fun equals(other: Any?) = other is QuerySnapshot && documents == other.documents

    override fun hashCode() = documents.hashCode()
}
