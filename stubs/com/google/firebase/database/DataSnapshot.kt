/*
 * Stand-in for the Firebase Realtime Database SDK (see FirebaseDatabase.kt): a snapshot of one node
 * of the JSON file, the listener that receives it and the error it may get instead.
 */
package com.google.firebase.database

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject

class DataSnapshot internal constructor(private val node: JsonElement?) {

    val value: Any?
        get() = JsonStore.toValue(node)

    val children: Iterable<DataSnapshot>
        get() = when (node) {
            is JsonObject -> node.entrySet().map { DataSnapshot(it.value) }
            is JsonArray -> node.map { DataSnapshot(it) }
            else -> emptyList()
        }

    val childrenCount: Long
        get() = children.count().toLong()

    fun child(path: String) = DataSnapshot(JsonStore.at(node, path))

    /** String, Long and Boolean as stored (a mismatch throws, as the SDK does); other classes are filled from the node's fields. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> getValue(valueType: Class<T>): T? {
        val value = value ?: return null
        val type = valueType.kotlin.javaObjectType
        return when {
            type.isInstance(value) -> value as T
            // Filled by Gson field by field, with no need for the no-argument constructor that the
            // SDK's own mapper requires.
            value is Map<*, *> || value is List<*> -> JsonStore.map(node!!, valueType)
            else -> throw IllegalStateException("Failed to convert value of type ${value.javaClass.name} to ${type.simpleName}")
        }
    }
}

interface ValueEventListener {
    fun onDataChange(snapshot: DataSnapshot)

    fun onCancelled(error: DatabaseError)
}

class DatabaseError internal constructor(val message: String, val details: String) {
    override fun toString() = "DatabaseError: $message"
}
