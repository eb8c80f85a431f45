/*
 * Caches the Firebase current user in a companion object and reads the display name, email and uid
 * from it. The user is fetched only while the cache is null, and nothing here clears it.
 */
package com.torlevio.admin.fridge_5.model

import com.torlevio.admin.fridge_5.activity.MainActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser

class User{
    companion object {
        private var email : String? = null
        private var uid : String? = null
        private var user : FirebaseUser? = null


        fun getName() : String? {
            if(user==null)
                getInstance()
            email = user!!.displayName
            return email
        }

        fun getInstance(){
            // Calling this with nobody signed in throws NullPointerException because of the !!.
            user = FirebaseAuth.getInstance().currentUser!!
        }

        fun getEmail(): String {
            if(user==null)
                getInstance()
            email = user!!.email
            return email!!
        }

        fun getUID(): String {
            if(user==null)
                getInstance()
            uid = user!!.uid
            return uid!!
        }

        fun signOut() {
            MainActivity.SignOut()
        }
    }
}
