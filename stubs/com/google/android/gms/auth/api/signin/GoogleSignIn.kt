// Stand-in for Google Sign-In's client (GoogleSignIn and GoogleSignInClient of play-services-auth),
// a sign-in service that is not rebuilt here. The sign-in intent stands for Google's account
// choice; its result carries the chosen account (accountChosen builds that result, as the choice
// would), and getSignedInAccountFromIntent hands the account back, or fails with ApiException
// (SIGN_IN_CANCELLED) when the result carries none. GoogleSignInAccount and GoogleSignInOptions
// are the real classes of play-services-base.
package com.google.android.gms.auth.api.signin

import android.app.Activity
import android.content.Intent
import android.util.Base64
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONArray
import org.json.JSONObject

object GoogleSignIn {
    const val ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN"
    private const val EXTRA_ACCOUNT = "googleSignInAccount"
    private const val SIGN_IN_CANCELLED = 12501

    @JvmStatic
    fun getClient(activity: Activity, options: GoogleSignInOptions) = GoogleSignInClient()

    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getParcelableExtra<GoogleSignInAccount>(EXTRA_ACCOUNT)
            ?: return Tasks.forException(ApiException(Status(SIGN_IN_CANCELLED)))
        return Tasks.forResult(account)
    }

    /** The result of choosing a Google account: the account, with an ID token carrying its id, email and name. */
    @JvmStatic
    fun accountChosen(id: String, email: String, displayName: String): Intent {
        val claims = JSONObject().put("sub", id).put("email", email).put("name", displayName).toString()
        val flags = Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING
        val idToken = "e30." + Base64.encodeToString(claims.toByteArray(), flags) + "."
        val account = JSONObject().put("id", id).put("tokenId", idToken).put("email", email)
            .put("displayName", displayName).put("expirationTime", "${Long.MAX_VALUE / 1000}")
            .put("obfuscatedIdentifier", id).put("grantedScopes", JSONArray())
        return Intent().putExtra(EXTRA_ACCOUNT, GoogleSignInAccount.zab(account.toString()))
    }
}

class GoogleSignInClient internal constructor() {
    val signInIntent: Intent
        get() = Intent(GoogleSignIn.ACTION_SIGN_IN)

    fun signOut(): Task<Void?> = Tasks.forResult(null)
}
