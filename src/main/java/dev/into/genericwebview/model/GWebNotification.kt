/*
 * Counts what happens to a pushed notification in the Firebase Realtime Database. Each instance
 * points at betnis/notification/<id>. The methods received, dismissed and opened each raise their
 * own child counter by one through a single shared transaction handler.
 */
package dev.into.genericwebview.model

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction
import android.util.Log

data class GWebNotification(val id:String){
    private val ref:DatabaseReference
    init {
        ref = FirebaseDatabase.getInstance().reference.child("betnis/notification/$id")
    }
    /**
     * The three counters share this handler; it keeps no state of its own and only reads the node
     * it is run on.
     */
    private val hitTransaction = object: Transaction.Handler {
        override fun doTransaction(mutableData: MutableData): Transaction.Result {
            // A missing node counts as 0, so the first event writes 1; a retried transaction
            // recomputes the sum from the value it is given.
            mutableData.value = (if (mutableData.value != null) mutableData.value as Long else 0L) + 1
            return Transaction.success(mutableData)
        }

        override fun onComplete(
            databaseError: DatabaseError?,
            committed: Boolean,
            snapshot: DataSnapshot?
        ) {
            // This runs on every completion, so a committed increment also logs, with the text
            // "null" as the error.
            Log.e("transaction error", databaseError.toString())
        }
    }
    fun received(){
        ref.child("received").runTransaction(hitTransaction)
    }
    fun dismissed(){
        ref.child("dismissed").runTransaction(hitTransaction)
    }
    fun opened(){
        ref.child("opened").runTransaction(hitTransaction)
    }
}

/**
 * The counters of notification [id] under betnis/notification; an announcement sent without an id
 * has none.
 */
fun mark(id: String): GWebNotification? {
    // isBlank also treats an empty or whitespace-only id as no id.
    return if (id.isBlank()) null else GWebNotification(id)
}
