/*
 * Turns the result of the Google account picker into a Firebase sign-in for the login activity.
 * onActivityResult reads the Google account from the returned intent, swaps its ID token for a
 * Firebase credential and starts signInWithCredential. A new handler for the same activity is
 * attached as the completion listener, so onComplete runs next. onComplete either tags Crashlytics
 * with the user id and syncs the user, or records the failure and shows a toast. Each failure path
 * switches the activity's loading state off.
 */
package app.ui.auth

import android.app.Activity
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import app.ui.callbacks.LoginCallback
import com.eltarex.wallpaper.dotswallapaper.data.UserRepository
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.crashlytics.FirebaseCrashlytics

class GoogleSignInHandler(val activity: LoginActivity) :
    ActivityResultCallback<ActivityResult>,
    OnCompleteListener<AuthResult> {

    override fun onActivityResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            val task = GoogleSignIn.getSignedInAccountFromIntent(result.data)
            try {
                // getResult throws ApiException when Google sign-in failed, which the catch below
                // handles; the !! treats a null account as impossible here.
                val account = task.getResult(ApiException::class.java)!!
                val credential = GoogleAuthProvider.getCredential(account.idToken!!, null)
                // Passing the activity to addOnCompleteListener scopes the listener to that
                // activity's lifecycle, and a fresh handler for the same activity receives the
                // result.
                activity.auth.signInWithCredential(credential)
                    .addOnCompleteListener(activity, GoogleSignInHandler(activity))
            } catch (e: ApiException) {
                activity.setLoading(false)
                Toast.makeText(activity, "Google Sign In Failed: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        } else {
            // Any result other than RESULT_OK, such as the user backing out of the picker, only
            // clears loading and shows no message.
            activity.setLoading(false)
        }
    }

    override fun onComplete(task: Task<AuthResult>) {
        if (task.isSuccessful) {
            val user = activity.auth.currentUser
            if (user != null) {
                FirebaseCrashlytics.getInstance().setUserId(user.uid)
                // Loading is not cleared on this path; the sync gets the user, true and a
                // LoginCallback for this activity with 1.
                UserRepository.syncUser(user, true, LoginCallback(activity, 1))
            } else {
                // A successful task with no current user only clears loading, without a toast.
                activity.setLoading(false)
            }
        } else {
            activity.setLoading(false)
            // The custom keys are set before recordException so they are attached to this report;
            // a failed task without an exception skips Crashlytics but still shows the toast.
            task.exception?.let { exception ->
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("auth_method", "google")
                    setCustomKey("screen", "LoginActivity")
                    recordException(exception)
                }
            }
            Toast.makeText(activity.baseContext, "Authentication Failed.", Toast.LENGTH_SHORT).show()
        }
    }
}
