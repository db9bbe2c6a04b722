/*
 * Test helpers around the JSON file behind the database classes: a fresh file per test chosen
 * through a system property, a path reader for counters, and main-looper idling.
 */
package dev.into.genericwebview

import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** Points the Realtime Database stand-in at a new JSON file holding [json]. */
fun useDatabase(json: String): File {
    val file = File.createTempFile("database", ".json").apply { deleteOnExit() }
    file.writeText(json)
    System.setProperty("firebase.database.file", file.path)
    return file
}

/** Reads [path] of the JSON file, as a counter test wants to see it. */
fun File.at(path: String): Any? {
    var node = JsonParser.parseString(readText())
    // A missing name, or a non-object on the way, gives null, as for a counter never written.
    for (name in path.split('/')) node = (node as? JsonObject)?.get(name) ?: return null
    return node.asLong
}

fun idle(millis: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
