/*
 * Runs one action for each click on the profile screen. The integer fixed at construction picks
 * the action: close the screen, open the premium screen, show a feedback dialog, open an email
 * chooser, share an app link, or sign out. The clicked view is never read. Work that finishes
 * later is handed to ProfileTaskListener and the success handler, which hold the activity so they
 * can act on it when the task ends.
 */
package app.profile.actions

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.ui.callbacks.ClickActionListener
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase

class ProfileActionListener(
    private val activity: ProfileActivity,
    private val actionId: Int
) : View.OnClickListener {
    /**
     * Only ids 0 to 4 have their own branch, so any other value, such as 5 or -1, falls through to
     * sign-out.
     */
    override fun onClick(v: View?) {
        when (actionId) {
            0 -> activity.finish()
            1 -> activity.startActivity(Intent(activity, PremiumActivity::class.java))
            3 -> {
                // ACTION_SENDTO with a mailto URI only matches apps that handle that scheme, and
                // the extras fill in the recipient and the subject.
                val intent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                    putExtra(Intent.EXTRA_EMAIL, arrayOf("support@mail.example"))
                    putExtra(Intent.EXTRA_SUBJECT, "Inquiry - 365 Dots Wallpaper")
                }
                // If the start throws, the exception is caught and a toast is shown instead of the
                // screen crashing.
                try {
                    activity.startActivity(Intent.createChooser(intent, "Contact Us"))
                } catch (e: Exception) {
                    Toast.makeText(activity, "No email app found", Toast.LENGTH_SHORT).show()
                }
            }

            2 -> {
                // The layout is inflated with no parent and then given to the builder as the
                // dialog's content.
                val dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_feedback, null)
                val builder = AlertDialog.Builder(activity)
                builder.setView(dialogView)
                builder.setCancelable(true)
                val dialog = builder.create()
                // Fully transparent, so the dialog window's default background is
                // removed and only the inflated layout's own background shows.
                dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                // The three lookups are not null-checked, so dialog_feedback must contain all of
                // these ids.
                val etFeedback = dialogView.findViewById<TextInputEditText>(R.id.etFeedback)
                val btnCancel = dialogView.findViewById<View>(R.id.btnCancel)
                val btnSubmit = dialogView.findViewById<View>(R.id.btnSubmit)
                // Cancel only dismisses the dialog, and any typed text is dropped.
                btnCancel.setOnClickListener {
                    dialog.dismiss()
                }
                // Submit is handed to ClickActionListener with the text field, activity, dialog
                // and mode 3.
                btnSubmit.setOnClickListener(ClickActionListener(etFeedback, activity, dialog, 3))
                dialog.show()
            }
            4 -> {
                // Loads the share link; on failure the listener shares a store link instead
                FirebaseDatabase
                    .getInstance("https://app-database.example")
                    .getReference("applink")
                    .get()
                    .addOnSuccessListener(ProfileTaskSuccessHandler(ProfileTaskSuccessListener(activity, 1), 1))
                    .addOnFailureListener(ProfileTaskListener(activity, 2))
            }
            else -> {
                // The Firebase session is cleared first. Moving to login then waits for the Google
                // client's sign-out, which runs asynchronously.
                FirebaseAuth.getInstance().signOut()
                val gso = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestIdToken(activity.getString(R.string.default_web_client_id))
                    .requestEmail()
                    .build()
                // An OnCompleteListener fires whether or not the sign-out succeeded, so the user
                // reaches login either way.
                GoogleSignIn.getClient(activity, gso).signOut().addOnCompleteListener(ProfileTaskListener(activity, 0))
            }
        }
    }
}
