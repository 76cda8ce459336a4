/*
 * Robolectric tests that walk the start-up screens: the splash chooses between an update dialog
 * and login, login turns a Google sign-in result into a Firebase user and a database record, and
 * the permission screen gates its continue button. Tests assert on the intents an activity
 * started, read back through its shadow, and on whether it is finishing. Firebase state lives in
 * process-wide singletons, so setUp clears it first. Helpers run the main looper because results
 * and database callbacks arrive as posted messages.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.splash

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import app.ui.auth.GoogleSignInHandler
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity
import com.eltarex.wallpaper.dotswallapaper.ui.permission.PermissionActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Tasks
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class StartJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()

    @Before
    fun setUp() {
        // FirebaseAuth and FirebaseDatabase keep state in static singletons; without this, a user
        // signed in or a record written by an earlier test would leak into this one.
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * Runs only messages already due, without moving the clock; delayed posts need idleFor, as in
     * splash().
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the splash and lets its own delays run out. */
    private fun splash(): SplashActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Three seconds must outlast every delay the splash posts; otherwise nothing has been
        // started yet and nextStartedActivity returns null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        return splash
    }

    private fun publishVersion(important: Boolean) {
        // The tests expect versionCode 2 to count as newer than the installed build. The document
        // has to exist before splash() starts, hence the idle() right after the write.
        FirebaseFirestore.getInstance().collection("appConfig").document("version").set(
            mapOf("versionCode" to 2, "updateUrl" to "https://example.org/app", "isImportant" to important)
        )
        idle()
    }

    @Test
    fun splashSignedOutEndsOnLogin() {
        val splash = splash()
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun newerVersionShowsUpdateDialogWhoseButtonOpensUrlThenGoesOn() {
        publishVersion(important = false)
        val splash = splash()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(dialog.isShowing)
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Robolectric hands back the started activities newest first.
        assertEquals(LoginActivity::class.java.name, shadowOf(splash).nextStartedActivity.component!!.className)
        // The second pop is the older start: the ACTION_VIEW intent the button fired before login.
        val view = shadowOf(splash).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://example.org/app", view.dataString)
    }

    @Test
    fun importantUpdateClosesTheSplashInsteadOfGoingOn() {
        publishVersion(important = true)
        val splash = splash()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // An important update starts only the browser intent. Once it is popped nothing is left,
        // and the splash finishes instead of opening login.
        assertEquals(Intent.ACTION_VIEW, shadowOf(splash).nextStartedActivity.action)
        assertNull(shadowOf(splash).nextStartedActivity)
        assertTrue(splash.isFinishing)
    }

    /**
     * getSignedInAccountFromIntent reads the account from this extra and registers a non-null
     * token, which GoogleAuthProvider.getCredential later needs to find the account. A null token
     * registers nothing and gives an account without an ID token.
     */
    private fun account(token: String?) = Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
        GoogleSignInAccount.zaa("g-1", token, "ann@example.com", "Ann", null, null, null, 0L, "g-1", HashSet<Scope>()))

    /** Taps the Google button and answers the sign-in screen with [resultCode] and [data]. */
    private fun signInWith(resultCode: Int, data: Intent?): LoginActivity {
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<View>(R.id.btnGoogleLogin).performClick()
        assertEquals(View.VISIBLE, login.findViewById<View>(R.id.progressBar).visibility)
        // Hands the sign-in intent back with the given result, as the sign-in screen would; if the
        // click started nothing for a result, the lookup throws a NullPointerException.
        shadowOf(login).receiveResult(shadowOf(login).nextStartedActivityForResult.intent, resultCode, data)
        idle()
        return login
    }

    private fun assertSpinnerCleared(login: LoginActivity, message: String) {
        // Each failure must leave the screen usable: spinner hidden, button enabled, and a toast
        // naming the cause.
        assertEquals(View.GONE, login.findViewById<View>(R.id.progressBar).visibility)
        assertTrue(login.findViewById<View>(R.id.btnGoogleLogin).isEnabled)
        assertEquals(message, ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun signInSyncsTheUserRecordAndOpensPermissions() {
        val login = signInWith(Activity.RESULT_OK, account("token-1"))
        val uid = FirebaseAuth.getInstance().currentUser!!.uid
        // FirebaseDatabase keeps one tree per URL, so this must be the URL the login writes to;
        // any other holds no record and reads as null.
        val record = FirebaseDatabase.getInstance("https://sample-project-rtdb.example")
            .getReference("users").child(uid).child("profile/email").get()
        idle()
        assertEquals("ann@example.com", record.result.getValue(String::class.java))
        assertEquals(PermissionActivity::class.java.name, shadowOf(login).nextStartedActivity.component!!.className)
        assertTrue(login.isFinishing)
    }

    @Test
    fun cancelMissingTokenAndFailedAuthEachClearTheSpinnerAndSaySo() {
        assertSpinnerCleared(signInWith(Activity.RESULT_CANCELED, null), "Sign-In cancelled.")
        assertSpinnerCleared(signInWith(Activity.RESULT_OK, account(null)), "No ID Token found.")
        assertNull(FirebaseAuth.getInstance().currentUser)

        // The third case skips the UI and hands the handler a failed task, then checks the toast
        // and that Crashlytics received the exception.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val failure = IllegalStateException("credential rejected")
        GoogleSignInHandler(login).onComplete(Tasks.forException(failure))
        assertSpinnerCleared(login, "Authentication Failed.")
        assertTrue(FirebaseCrashlytics.getInstance().exceptions.contains(failure))
    }

    @Test
    fun continueIsEnabledOnlyWithBothPermissions() {
        // Set before setup() so that the first onResume already sees the exact-alarm permission
        // missing.
        ShadowAlarmManager.setCanScheduleExactAlarms(false)
        val controller = Robolectric.buildActivity(PermissionActivity::class.java).setup()
        val activity = controller.get()
        val button = activity.findViewById<MaterialButton>(R.id.btnAllowContinue)
        val progressText = activity.findViewById<TextView>(R.id.tvProgressText)
        assertFalse(button.isEnabled)
        assertEquals("Let's get started! Enable permissions.", progressText.text)

        // The schedule card opens the exact-alarm settings while that permission is missing.
        activity.findViewById<View>(R.id.itemSchedule).performClick()
        assertEquals("android.settings.REQUEST_SCHEDULE_EXACT_ALARM", shadowOf(activity).nextStartedActivity.action)

        shadowOf(context.getSystemService(PowerManager::class.java))
            .setIgnoringBatteryOptimizations(context.packageName, true)
        // The test relies on the screen re-checking permissions when it resumes, so each change is
        // followed by pause().resume().
        controller.pause().resume()
        assertFalse(button.isEnabled)
        assertEquals("Halfway there! Enable the last one.", progressText.text)

        ShadowAlarmManager.setCanScheduleExactAlarms(true)
        controller.pause().resume()
        assertTrue(button.isEnabled)
        button.performClick()
        assertTrue(activity.isFinishing)
    }
}
