/*
 * Turns on the Realtime Database's offline disk cache once, when the app process starts.
 */
package com.torlevio.admin.fridge_5

import android.app.Application

import com.google.firebase.database.FirebaseDatabase

class Config : Application() {
    override fun onCreate() {
        super.onCreate()
        FirebaseDatabase.getInstance().setPersistenceEnabled(true)
    }
}
