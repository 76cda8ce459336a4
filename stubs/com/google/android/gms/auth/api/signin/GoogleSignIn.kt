// Stand-in for Google Sign-In's client (play-services-auth, not served): its sign-in intent opens nothing real; the account comes back in the result intent.
package com.google.android.gms.auth.api.signin

import android.content.Context
import android.content.Intent
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.CommonStatusCodes
import com.google.android.gms.common.api.Status
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

// GoogleSignInAccount and GoogleSignInOptions are the served ones (play-services-base).
object GoogleSignIn {
    /** The result intent's extras, as the sign-in screen writes them: the chosen account, or the Status of the failure. */
    const val EXTRA_ACCOUNT = "googleSignInAccount"
    const val EXTRA_STATUS = "googleSignInStatus"

    /** ID tokens handed out in this process, and their accounts: Firebase Auth accepts only these. */
    internal val issued = HashMap<String, GoogleSignInAccount>()

    @JvmStatic
    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context)

    /** The account the sign-in screen put in data; without one, an ApiException with its status (cancelled when it gave none). */
    @JvmStatic
    fun getSignedInAccountFromIntent(data: Intent?): Task<GoogleSignInAccount> {
        val account = data?.getParcelableExtra<GoogleSignInAccount>(EXTRA_ACCOUNT)
            ?: return Tasks.forException(ApiException(data?.getParcelableExtra(EXTRA_STATUS) ?: Status(CommonStatusCodes.CANCELED)))
        account.idToken?.let { synchronized(issued) { issued[it] = account } }
        return Tasks.forResult(account)
    }
}

class GoogleSignInClient internal constructor(private val context: Context) {
    /** Addressed to this app's package; nothing answers it but a caller that returns an account. */
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage(context.packageName)

    fun signOut(): Task<Void> = Tasks.forResult<Void>(null)
}
