/*
 * Signs the user in with Google and Firebase, then moves signed-in users on to `StoragesActivity`.
 * The sign-in button launches Google's sign-in intent. `onActivityResult` takes the returned
 * account, and `firebaseAuthWithGoogle` exchanges its ID token for a Firebase credential.
 * Navigation happens only in the auth state listener, which reacts to the change of current user.
 * The companion keeps `FirebaseAuth` and the Google client static so that `SignOut` can run from
 * other classes, but only after `onCreate` has set them.
 */
package com.torlevio.admin.fridge_5.activity

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.torlevio.admin.fridge_5.FireBaseDataSetter
import com.torlevio.admin.fridge_5.R
import com.torlevio.admin.fridge_5.model.User
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.SignInButton
import com.google.android.gms.common.api.ApiException
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class MainActivity : AppCompatActivity() {

    companion object {
        const val RC_SIGN_IN = 1
        const val TAG = "MainActivity"
        private var mAuth: FirebaseAuth? = null

        var mGoogleSignInClient: GoogleSignInClient? = null

        /**
         * Signs out of both Firebase and the Google client. The Firebase sign-out fires the auth
         * state listener, which shows the sign-in button again while this screen is alive.
         */
        fun SignOut() {
            mAuth!!.signOut()
            mGoogleSignInClient!!.signOut()
        }
    }

    private var signIn: SignInButton? = null
    private var signOut: Button? = null
    private var authStateListener: FirebaseAuth.AuthStateListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        FirebaseAnalytics.getInstance(this)

        signIn = findViewById(R.id.sign_in_button)
        signOut = findViewById(R.id.sign_out)

        mAuth = FirebaseAuth.getInstance()

        // Firebase also calls this listener right after registration with the current state, so an
        // already signed-in user skips straight to the storages screen.
        authStateListener = FirebaseAuth.AuthStateListener { firebaseAuth ->
            if (firebaseAuth.currentUser != null) {
                User.getInstance()
                FireBaseDataSetter().setUser()
                val i = Intent(this, StoragesActivity::class.java)
                // `NO_HISTORY` drops `StoragesActivity` from the back stack once it is left.
                // `CLEAR_TOP` clears any activities above an existing instance.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NO_HISTORY)
                i.putExtra("previous", "main")
                this@MainActivity.startActivity(i)
                signIn!!.visibility = View.GONE
                signOut!!.visibility = View.VISIBLE
                finish()
            } else {
                signOut!!.visibility = View.GONE
                signIn!!.visibility = View.VISIBLE
            }
        }
        mAuth!!.addAuthStateListener(authStateListener!!)

        // Requesting an ID token with the web client ID is what gives the account the `idToken`
        // that `GoogleAuthProvider.getCredential` needs.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        mGoogleSignInClient = GoogleSignIn.getClient(this, gso)

        signIn!!.setOnClickListener { signIn() }
        signOut!!.setOnClickListener { SignOut() }
    }

    // The listener is removed with the screen, so later sign-ins don't start screens from it.
    override fun onDestroy() {
        mAuth!!.removeAuthStateListener(authStateListener!!)
        super.onDestroy()
    }

    private fun signIn() {
        val signInIntent = mGoogleSignInClient!!.signInIntent
        startActivityForResult(signInIntent, RC_SIGN_IN)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (requestCode == RC_SIGN_IN) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(data)
            try {
                // `getResult` throws `ApiException` when sign-in is cancelled or fails; that case
                // is only logged and shows nothing to the user.
                val account = task.getResult(ApiException::class.java)
                firebaseAuthWithGoogle(account!!)
            } catch (e: ApiException) {
                Log.w(TAG, "Google sign in failed", e)
            }

        }

    }

    private fun firebaseAuthWithGoogle(acct: GoogleSignInAccount) {
        Log.d(TAG, "firebaseAuthWithGoogle:" + acct.id)
        // The second argument is the access token, which is not passed here.
        val credential = GoogleAuthProvider.getCredential(acct.idToken, null)
        // Success only logs; the auth state listener picks up the new current user and navigates.
        // A failure shows a toast.
        mAuth!!.signInWithCredential(credential).addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                Log.d(TAG, "signInWithCredential:success")
                val user = mAuth!!.currentUser
                Log.i("uid", user!!.uid)
            } else {
                Log.w(TAG, "signInWithCredential:failure", task.exception)
                Toast.makeText(this, "you are not able to log in to google", Toast.LENGTH_LONG).show()
            }
        }
    }
}
