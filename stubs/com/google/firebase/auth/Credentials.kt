// Stand-in for Firebase Auth's credential types (firebase-auth, not served).
package com.google.firebase.auth

import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount

interface AuthResult {
    val user: FirebaseUser?
}

/** A Google ID token, and the account the stand-in sign-in issued it for (null when it issued none). */
class AuthCredential internal constructor(val account: GoogleSignInAccount?)

object GoogleAuthProvider {
    @JvmStatic
    fun getCredential(idToken: String?, accessToken: String?) =
        AuthCredential(idToken?.let { synchronized(GoogleSignIn.issued) { GoogleSignIn.issued[it] } })
}
