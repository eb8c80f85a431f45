/*
 * Exposes a database reference or query as LiveData of snapshots. The value listener is attached
 * when the LiveData gains active observers and detached when it loses them. Each snapshot then
 * replaces the current value. A cancelled listen is logged and sends the app back to the main
 * screen.
 */
package com.torlevio.admin.fridge_5

import android.util.Log

import androidx.lifecycle.LiveData

import com.torlevio.admin.fridge_5.activity.ContainerActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.Query
import com.google.firebase.database.ValueEventListener

class FirebaseQueryLiveData : LiveData<DataSnapshot> {
    private val query: Query
    /**
     * One listener instance is kept so that onInactive removes exactly the listener onActive
     * added.
     */
    private val listener = MyValueEventListener()

    constructor(ref: DatabaseReference) {
        this.query = ref
    }

    constructor(query: Query) {
        this.query = query
    }

    override fun onActive() {
        Log.d(LOG_TAG, "onActive")
        query.addValueEventListener(listener)
    }

    override fun onInactive() {
        Log.d(LOG_TAG, "onInactive")
        query.removeEventListener(listener)
    }

    private inner class MyValueEventListener : ValueEventListener {

        override fun onDataChange(dataSnapshot: DataSnapshot) {
            // This sets value directly rather than posting it, relying on Firebase delivering
            // callbacks on the main thread.
            this@FirebaseQueryLiveData.value = dataSnapshot
        }

        override fun onCancelled(databaseError: DatabaseError) {
            Log.e(LOG_TAG, "Can't listen to query $query", databaseError.toException())
            ContainerActivity.GoToMain()

        }
    }

    companion object {
        private const val LOG_TAG = "FirebaseQueryLiveData"
    }
}
