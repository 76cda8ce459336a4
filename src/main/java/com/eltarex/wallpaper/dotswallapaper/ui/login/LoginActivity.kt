/*
 * Signs the user in with a Google account and turns the returned ID token into a Firebase
 * credential. A tap on the button shows the progress bar and launches the Google sign-in screen
 * through signInLauncher. The launcher's result goes to handleSignInResult, which either hands the
 * Firebase sign-in task to GoogleSignInHandler or restores the button and shows a toast. onCreate
 * must run first because it sets up auth, the client and both views. The progress bar's visibility
 * also serves as the busy flag that stops a second launch.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.login

import android.os.Bundle
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import app.ui.auth.GoogleSignInHandler

import com.eltarex.wallpaper.dotswallapaper.R
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider

class LoginActivity : AppCompatActivity() {

    /**
     * Set in onCreate and internal so it can be reached elsewhere in the module; reading it before
     * onCreate throws, since it is lateinit.
     */
    internal lateinit var auth: FirebaseAuth
    private lateinit var googleSignInClient: GoogleSignInClient
    private lateinit var progressBar: View
    private lateinit var googleLoginButton: View

    // Receives the Google sign-in screen's result
    private val signInLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(result.data))
    }

    /**
     * The button turns INVISIBLE rather than GONE so it keeps its layout space while the bar
     * shows. It is also disabled so a tap can't slip through.
     */
    internal fun setLoading(isLoading: Boolean) {
        if (isLoading) {
            progressBar.visibility = View.VISIBLE
            googleLoginButton.visibility = View.INVISIBLE
            googleLoginButton.isEnabled = false
        } else {
            progressBar.visibility = View.GONE
            googleLoginButton.visibility = View.VISIBLE
            googleLoginButton.isEnabled = true
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_login)

        auth = FirebaseAuth.getInstance()

        // Asking for an ID token with the web client id is what makes account.idToken non-null
        // later; without it every sign-in would fall into the "No ID Token" branch.
        val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(getString(R.string.default_web_client_id))
            .requestEmail()
            .build()

        googleSignInClient = GoogleSignIn.getClient(this, gso)

        progressBar = findViewById(R.id.progressBar)
        googleLoginButton = findViewById(R.id.btnGoogleLogin)

        googleLoginButton.setOnClickListener {
            // A visible progress bar means a sign-in is already running, so repeated taps are
            // ignored.
            if (progressBar.visibility != View.VISIBLE) {
                setLoading(true)
                val intent = googleSignInClient.signInIntent
                signInLauncher.launch(intent)
            }
        }
    }

    private fun handleSignInResult(task: Task<GoogleSignInAccount>) {
        try {
            // getResult throws ApiException when the Google flow fails or is cancelled, which the
            // catch below turns into a toast.
            val account = task.getResult(ApiException::class.java)
            val idToken = account?.idToken

            if (idToken != null) {
                val credential = GoogleAuthProvider.getCredential(idToken, null)

                // Passing the activity scopes the listener to this activity's lifecycle. The
                // handler syncs the user record, fetches the plan and then opens PermissionActivity.
                auth.signInWithCredential(credential)
                    .addOnCompleteListener(this, GoogleSignInHandler(this))
            } else {
                // Restores the button so the user can retry after a sign-in that returned no
                // token.
                setLoading(false)
                Toast.makeText(this, "No ID Token found.", Toast.LENGTH_SHORT).show()
            }
        } catch (e: ApiException) {
            // Every failure path re-enables the button before reporting why.
            setLoading(false)
            // User cancelled the flow
            if (e.statusCode == com.google.android.gms.common.api.CommonStatusCodes.CANCELED) {
                Toast.makeText(this, "Sign-In cancelled.", Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(this, "Google Sign-in failed: ${e.message}", Toast.LENGTH_LONG).show()
            }
        }
    }
}
