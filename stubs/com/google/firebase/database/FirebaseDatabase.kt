/*
 * Stand-in for the Firebase Realtime Database SDK, which is not served here: the members the app
 * calls, backed by one JSON file (the system property firebase.database.file, else database.json).
 * The file is read at each fetch; a missing file is an empty database. Answers come on the main
 * looper, as the SDK's do, and a transaction's result is written back into the file.
 */
package com.google.firebase.database

import android.os.Handler
import android.os.Looper
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

class FirebaseDatabase private constructor() {
    val reference: DatabaseReference
        get() = DatabaseReference("")

    companion object {
        private val instance = FirebaseDatabase()

        @JvmStatic
        fun getInstance(): FirebaseDatabase = instance
    }
}

class DatabaseReference internal constructor(private val path: String) {
    private val main = Handler(Looper.getMainLooper())

    val ref: DatabaseReference
        get() = this

    fun child(pathString: String): DatabaseReference =
        DatabaseReference(JsonStore.segments("$path/$pathString").joinToString("/"))

    /**
     * Does nothing here; the SDK keeps a synced local copy of the node.
     */
    fun keepSynced(keepSynced: Boolean) {}

    fun addListenerForSingleValueEvent(listener: ValueEventListener) {
        main.post {
            val node = try {
                JsonStore.at(JsonStore.read(), path)
            } catch (e: Exception) {
                listener.onCancelled(DatabaseError(e.toString(), "reading ${JsonStore.file()}"))
                return@post
            }
            listener.onDataChange(DataSnapshot(node))
        }
    }

    fun runTransaction(handler: Transaction.Handler) {
        main.post {
            val root: JsonObject
            val result: Transaction.Result
            try {
                root = JsonStore.read()
                // doTransaction runs exactly once here, on the stored value; the SDK may call it
                // several times, first with a locally cached value that can be null.
                result = handler.doTransaction(MutableData(JsonStore.toValue(JsonStore.at(root, path))))
            } catch (e: Exception) {
                handler.onComplete(DatabaseError(e.toString(), "transaction on /$path"), false, null)
                return@post
            }
            JsonStore.put(root, path, result.data.value)
            JsonStore.write(root)
            handler.onComplete(null, true, DataSnapshot(JsonStore.at(root, path)))
        }
    }

    override fun toString() = "${JsonStore.file().toURI()}#/$path"
}

internal object JsonStore {
    private val gson = GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create()

    fun file() = File(System.getProperty("firebase.database.file", "database.json"))

    fun read(): JsonObject {
        val file = file()
        if (!file.exists()) return JsonObject()
        val root = file.reader().use { JsonParser.parseReader(it) }
        return if (root.isJsonObject) root.asJsonObject else JsonObject()
    }

    fun write(root: JsonObject) = file().writeText(gson.toJson(root))

    fun segments(path: String) = path.split('/').filter { it.isNotEmpty() }

    fun at(node: JsonElement?, path: String): JsonElement? {
        var current = node
        for (segment in segments(path)) {
            current = when (current) {
                is JsonObject -> current.get(segment)
                is JsonArray -> segment.toIntOrNull()?.takeIf { it in 0 until current.size() }?.let { current.get(it) }
                else -> null
            }
        }
        return current?.takeUnless { it.isJsonNull }
    }

    fun put(root: JsonObject, path: String, value: Any?) {
        val names = segments(path)
        var parent = root
        for (name in names.dropLast(1)) {
            parent = parent.get(name)?.takeIf { it.isJsonObject }?.asJsonObject
                ?: JsonObject().also { parent.add(name, it) }
        }
        if (value == null) parent.remove(names.last()) else parent.add(names.last(), gson.toJsonTree(value))
    }

    /** A node as the SDK hands values out: String, Long, Double, Boolean, Map or List. */
    fun toValue(node: JsonElement?): Any? = when {
        node == null || node.isJsonNull -> null
        node.isJsonObject -> node.asJsonObject.entrySet().associateTo(LinkedHashMap()) { it.key to toValue(it.value) }
        node.isJsonArray -> node.asJsonArray.map { toValue(it) }
        node.asJsonPrimitive.isBoolean -> node.asBoolean
        node.asJsonPrimitive.isNumber -> node.asString.toLongOrNull() ?: node.asDouble
        else -> node.asString
    }

    fun <T> map(node: JsonElement, type: Class<T>): T = gson.fromJson(node, type)
}
