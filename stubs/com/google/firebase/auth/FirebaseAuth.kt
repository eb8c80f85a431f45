// Stand-in for Firebase Authentication, a sign-in service that is not rebuilt here: it signs in
// the Google account chosen on the sign-in screen (the claims of its ID token, see
// GoogleSignIn.accountChosen in stubs/) as the current user, and calls the auth-state listeners on
// registration and on every sign-in and sign-out, on the main thread.
package com.google.firebase.auth

import android.os.Handler
import android.os.Looper
import android.util.Base64
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject

class FirebaseAuth private constructor() {

    fun interface AuthStateListener {
        fun onAuthStateChanged(auth: FirebaseAuth)
    }

    private val listeners = mutableListOf<AuthStateListener>()

    var currentUser: FirebaseUser? = null
        private set

    fun addAuthStateListener(listener: AuthStateListener) {
        listeners.add(listener)
        Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    fun removeAuthStateListener(listener: AuthStateListener) {
        listeners.remove(listener)
    }

    fun signInWithCredential(credential: AuthCredential): Task<AuthResult> {
        val claims = try {
            JSONObject(String(Base64.decode(credential.idToken!!.split('.')[1], Base64.URL_SAFE)))
        } catch (e: Exception) {
            return Tasks.forException(IllegalArgumentException("not a Google ID token", e))
        }
        val user = FirebaseUser(claims.getString("sub"), claims.optString("email"), claims.optString("name"))
        currentUser = user
        changed()
        return Tasks.forResult(AuthResult(user))
    }

    fun signOut() {
        currentUser = null
        changed()
    }

    private fun changed() {
        for (listener in listeners.toList()) Handler(Looper.getMainLooper()).post { listener.onAuthStateChanged(this) }
    }

    companion object {
        private val instance = FirebaseAuth()

        @JvmStatic
        fun getInstance(): FirebaseAuth = instance
    }
}

class FirebaseUser internal constructor(val uid: String, val email: String?, val displayName: String?)

class AuthResult internal constructor(val user: FirebaseUser)

open class AuthCredential internal constructor(val idToken: String?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?): AuthCredential = AuthCredential(idToken)
}
