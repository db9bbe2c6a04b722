/*
 * Stand-in for the Firebase Realtime Database SDK (see FirebaseDatabase.kt): a transaction's handler
 * gets the node's stored value, and the value it returns is written back into the JSON file.
 */
package com.google.firebase.database

class Transaction private constructor() {
    interface Handler {
        fun doTransaction(currentData: MutableData): Result

        fun onComplete(error: DatabaseError?, committed: Boolean, currentData: DataSnapshot?)
    }

    class Result internal constructor(internal val data: MutableData)

    companion object {
        @JvmStatic
        fun success(resultData: MutableData) = Result(resultData)
    }
}

class MutableData internal constructor(var value: Any?)
