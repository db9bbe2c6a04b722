/*
 * Builds a history entry from a database snapshot, with link read from the "url" child.
 */
package dev.into.genericwebview.model

import com.google.firebase.database.DataSnapshot

data class HistoryNotification(
    val title: String = "",
    val body: String = "",
    val link: String? = null,
    val date: Long = 0
) {
    companion object{
        fun from(snapshot: DataSnapshot):HistoryNotification?{
            try {
                // An entry without a title is dropped by returning null.
                val title = snapshot.child("title").getValue(String::class.java)?:return null
                val body = snapshot.child("body").getValue(String::class.java)?:""
                val link = snapshot.child("url").getValue(String::class.java)
                // A missing date falls back to the time of reading.
                val date = snapshot.child("date").getValue(Long::class.java)?:System.currentTimeMillis()
                return HistoryNotification(title, body, link, date)
            } catch (e: Exception) {
                return null
            }
        }
    }

}
