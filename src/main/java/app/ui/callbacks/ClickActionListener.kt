/*
 * Serves five unrelated buttons with one click listener: mode picks the behavior and decides how
 * the three untyped constructor arguments are cast. Modes 0 and 1 act on the editor screen, mode 2
 * checks a typed hex color in a bottom sheet, mode 3 stores feedback in Firebase Realtime Database
 * from the profile screen, and any other mode handles the update dialog on the splash screen.
 */
package app.ui.callbacks

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import app.profile.actions.ProfileTaskListener
import app.profile.actions.ProfileTaskSuccessHandler
import app.profile.actions.ProfileTaskSuccessListener
import com.eltarex.wallpaper.dotswallapaper.data.UpdateManager
import com.eltarex.wallpaper.dotswallapaper.model.Feedback
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.eltarex.wallpaper.dotswallapaper.ui.splash.SplashActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.FirebaseDatabase
import kotlin.jvm.internal.Ref
import java.time.LocalDate

// 1. Option selection
// 2. Date picker button
// 3. Color picker OK button
// 4. Send feedback button
// 5. Update dialog button
class ClickActionListener(
    private val first: Any,
    private val second: Any,
    private val third: Any,
    private val mode: Int
) : View.OnClickListener {

    /**
     * The generic casts below are unchecked, so a wrong type argument passes the cast and fails
     * only where the value is used.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onClick(view: View?) {
        when (mode) {
            0 -> {
                val editorActivity = first as EditorActivity
                val shape = second as String
                // Tapping the shape that is already stored does nothing, so a repeated tap
                // triggers no refresh.
                if (editorActivity.prefs.dotShape != shape) {
                    editorActivity.prefs.dotShape = shape
                    EditorActivity.updateShapeSelection(third as Map<Int, String>, editorActivity, shape)
                    editorActivity.refreshTextOptions()
                    editorActivity.updateApplyButton(100L)
                }
            }
            1 -> {
                val editorActivity = first as EditorActivity
                val selectedDate = second as Ref.ObjectRef<LocalDate>
                val dateText = third as TextView
                // DatePickerDialog months are zero-based, so month value 3 is passed as 2.
                // DateSetListener writes the pick back into the same ref, so the next click opens
                // at that date.
                DatePickerDialog(
                    editorActivity,
                    DateSetListener(selectedDate, dateText),
                    selectedDate.element.year,
                    selectedDate.element.monthValue - 1,
                    selectedDate.element.dayOfMonth
                ).show()
            }
            2 -> {
                val hexInput = first as TextInputEditText
                val onColorPicked = second as (Int) -> Unit
                val dialog = third as BottomSheetDialog
                // The sheet is dismissed only after parsing and the callback both succeed. On bad
                // input it stays open and shows the field error.
                try {
                    onColorPicked(Color.parseColor(hexInput.text.toString()))
                    dialog.dismiss()
                } catch (e: Exception) {
                    hexInput.error = "Invalid Hex Color"
                }
            }
            3 -> {
                val feedbackInput = first as TextInputEditText
                val profileActivity = second as ProfileActivity
                val dialog = third as AlertDialog
                // Trimming makes input of only spaces count as empty.
                val feedback = feedbackInput.text.toString().trim()
                if (feedback.isNotEmpty()) {
                    var appVersion = "1.0"
                    val currentUser = FirebaseAuth.getInstance().currentUser
                    if (currentUser == null) {
                        Toast.makeText(profileActivity, "Error: User not logged in", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(profileActivity, "Sending feedback...", Toast.LENGTH_SHORT).show()
                        val database = FirebaseDatabase.getInstance("https://your-project-id-default-rtdb.firebasedatabase.example")
                        // push() adds a new child under users/<uid>/feedback for each send, so
                        // entries never overwrite each other.
                        val reference = database.getReference("users").child(currentUser.uid)
                            .child("feedback").push()
                        try {
                            val versionName = profileActivity.packageManager
                                .getPackageInfo(profileActivity.packageName, 0).versionName
                            if (versionName != null) {
                                appVersion = versionName
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        // The version falls back to "1.0" when the lookup fails or returns null.
                        // The task listeners run asynchronously, after the dialog is gone.
                        val task = reference.setValue(Feedback(feedback, appVersion = appVersion))
                        val successHandler = ProfileTaskSuccessHandler(profileActivity, 0)
                        task.addOnSuccessListener(ProfileTaskSuccessListener(successHandler, 0))
                            .addOnFailureListener(ProfileTaskListener(profileActivity, 1))
                    }
                    // This is reached for any non-empty input, including the not-logged-in case,
                    // so the dialog closes even when nothing was sent.
                    dialog.dismiss()
                } else {
                    feedbackInput.error = "Please enter your feedback"
                }
            }
            else -> {
                val updateInfo = first as UpdateManager.UpdateInfo
                val splashActivity = second as SplashActivity
                val dialog = third as AlertDialog
                // An important update finishes the splash screen after opening the link. An
                // optional one dismisses the dialog and continues to the next screen.
                splashActivity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateInfo.updateUrl)))
                if (updateInfo.isImportant) {
                    splashActivity.finish()
                } else {
                    dialog.dismiss()
                    splashActivity.openNextScreen()
                }
            }
        }
    }
}
