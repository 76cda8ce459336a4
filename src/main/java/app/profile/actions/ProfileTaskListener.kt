/*
 * Reacts to Play services tasks started from the profile screen. Any completion, whether it
 * succeeded or not, ends in the login screen. On failure, mode picks the response: 1 shows an
 * error toast, and any other value shares the store link. Mode is read only in onFailure.
 */
package app.profile.actions

import android.content.Intent
import android.widget.Toast
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.Task

class ProfileTaskListener(
    private val activity: ProfileActivity,
    private val mode: Int
) : OnCompleteListener<Void>, OnFailureListener {
    /**
     * The task's result is never checked. NEW_TASK together with CLEAR_TASK empties the back
     * stack, so Back cannot return to the signed-in screens.
     */
    override fun onComplete(task: Task<Void>) {
        val intent = Intent(activity, LoginActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        activity.startActivity(intent)
        activity.finish()
    }

    override fun onFailure(e: Exception) {
        when (mode) {
            1 -> {
                // If the exception has no message, the toast reads "null".
                Toast.makeText(activity, "Failed to send: ${e.message}", Toast.LENGTH_SHORT).show()
            }
            else -> {
                // Falls back to sharing the store link built from the package name
                val shareText = "🎨 Check out 365 Dots Wallpaper! Beautiful dot-art wallpapers that update automatically every day. Download it now:\nhttps://play.google.com/store/apps/details?id=${activity.packageName}"
                val shareIntent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, shareText)
                }
                // The chooser lets the user pick any app that accepts plain-text ACTION_SEND.
                activity.startActivity(Intent.createChooser(shareIntent, "Share App"))
            }
        }
    }
}
