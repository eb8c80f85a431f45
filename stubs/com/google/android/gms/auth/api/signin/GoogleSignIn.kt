// Stand-in for Google Sign-In (play-services-auth), a sign-in service that is not rebuilt here.
// The sign-in intent goes to the account choice; its result carries the chosen account under
// EXTRA_ACCOUNT, and getSignedInAccountFromIntent hands it back, or fails with ApiException
// (status SIGN_IN_CANCELLED) when the result carries none.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import java.io.Serializable

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient(options)

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getSerializableExtra(EXTRA_ACCOUNT) as GoogleSignInAccount?
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor(private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN).putExtra("serverClientId", options.serverClientId)

    fun signOut(): Task<Void?> = Tasks.forResult(null)
}

class GoogleSignInOptions private constructor(val serverClientId: String?) {
    class Builder(options: GoogleSignInOptions) {
        private var serverClientId = options.serverClientId

        fun requestIdToken(serverClientId: String) = apply { this.serverClientId = serverClientId }

        fun requestEmail() = this

        fun build() = GoogleSignInOptions(serverClientId)
    }

    companion object {
        @JvmField
        val DEFAULT_SIGN_IN = GoogleSignInOptions(null)
    }
}

/** A Google account; its ID token carries the account's id, email and name as claims. */
class GoogleSignInAccount(val id: String, val email: String, val displayName: String) : Serializable {
    val idToken: String
        get() {
            val claims = JSONObject().put("sub", id).put("email", email).put("name", displayName)
            val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
            return "e30." + Base64.encodeToString(claims.toString().toByteArray(), flags) + "."
        }
}
