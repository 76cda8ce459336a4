/*
 * Covers PremiumActivity's plan button, back-press offer and payment callback, and
 * ProfileActivity's feedback, live subscription badge, auto-wallpaper switch, share text and
 * logout. setUp resets Firebase, signs out and seeds default prices of $5 and $10. It then runs a
 * pricing fetch so PricingManager holds these prices whatever an earlier test cached. Tests act on
 * views, dialogs and toasts, then check the Realtime Database, WorkManager, AlarmManager or the
 * next started intent after idling the main looper. read() takes the database instance as well as
 * the path, because feedback, user records and the app link sit on different instances.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.profile

import android.app.Activity
import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.storage.SettingsStore
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.PricingManager
import com.eltarex.wallpaper.dotswallapaper.ui.login.LoginActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperUpdateWorker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PremiumProfileJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so the reference comes from the instance that exists after setUp's reset.
     */
    private val users get() = FirebaseDatabase.getInstance("https://sample-project-rtdb.example").getReference("users")

    @Before
    fun setUp() {
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
        // Known prices, whatever an earlier test left in PricingManager's cache.
        FirebaseDatabase.getInstance("https://pricing-db.example").getReference("pricing/default")
            .setValue(mapOf("currency" to "USD", "symbol" to "$", "pro" to 5.0, "premium" to 10.0))
        // Idled at once so the fetch has finished before any activity reads prices.
        PricingManager.fetchPricing(context) {}
        idle()
    }

    @After
    fun tearDown() {
        FirebaseDatabase.unreachable = false
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in through Google then Firebase with one token and returns the uid; the !! fails the
     * test if sign-in did not complete.
     */
    private fun signIn(): String {
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT,
            GoogleSignInAccount.zaa("g-1", "token-1", "ann@example.com", "Ann", null, null, null, 0L, "g-1", HashSet<Scope>())))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null))
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    private fun read(url: String, path: String): DataSnapshot {
        val task = FirebaseDatabase.getInstance(url).getReference(path).get()
        idle()
        return task.result
    }

    private fun premium() = Robolectric.buildActivity(PremiumActivity::class.java).setup().get()

    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup().get()

    @Test
    fun premiumContinueMeetsTheUnpaidCheckoutWithAFailureToast() {
        val premium = premium()
        // The button starts on the yearly plan, priced from the seeded premium value 10.0 shown as
        // $10.
        assertEquals("Continue with Yearly Plan $10", premium.findViewById<TextView>(R.id.btnAction).text)
        // No payment is made here, so checkout ends in a failure toast and the screen stays open.
        premium.findViewById<View>(R.id.btnAction).performClick()
        idle()
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Failed: "))
        assertFalse(premium.isFinishing)
    }

    @Test
    fun backShowsTheSpecialOfferWhoseClaimChecksOutTheYearlyPlanAtTwentyPercentOff() {
        val premium = premium()
        // Choosing the pro card first shows that claiming the offer moves the plan back to the
        // yearly one.
        premium.findViewById<View>(R.id.cardPro).performClick()
        premium.onBackPressedDispatcher.onBackPressed()
        val offer = ShadowDialog.getLatestDialog()
        assertTrue(offer.isShowing)
        assertEquals("$10", offer.findViewById<TextView>(R.id.tvOldPrice).text)
        // 20% off the yearly $10 gives $8.
        assertEquals("$8", offer.findViewById<TextView>(R.id.tvNewPrice).text)
        // Idling lets the dialog lay out, so lineCount reflects the measured text.
        idle()
        // Wide enough that the claim button's text stays on one line.
        assertEquals(1, offer.findViewById<TextView>(R.id.btnClaimOffer).lineCount)

        offer.findViewById<View>(R.id.btnClaimOffer).performClick()
        idle()
        assertFalse(offer.isShowing)
        // Claiming closes the offer, selects premium and starts checkout, which fails here as
        // well.
        assertEquals("premium", premium.planType)
        assertEquals("Continue with Yearly Plan $10", premium.findViewById<TextView>(R.id.btnAction).text)
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Payment Failed: "))
        // The offer is shown once; the next Back leaves the screen.
        premium.onBackPressedDispatcher.onBackPressed()
        assertTrue(premium.isFinishing)
    }

    @Test
    fun aPaymentSuccessUpgradesTheUserAndReturnsOk() {
        val uid = signIn()
        val premium = premium()
        // The payment id goes straight to the upgrade: the signed-in user's isPremium becomes true
        // and the activity finishes with RESULT_OK.
        premium.onPaymentSuccess("pay_test_1")
        idle()
        assertEquals(true, read("https://sample-project-rtdb.example", "users/$uid/premium/isPremium").getValue(Boolean::class.java))
        assertEquals(Activity.RESULT_OK, shadowOf(premium).resultCode)
        assertTrue(premium.isFinishing)
    }

    @Test
    fun feedbackIsWrittenAndEmptyTextIsAFieldError() {
        val uid = signIn()
        val profile = profile()
        profile.findViewById<View>(R.id.btnFeedback).performClick()
        val dialog = ShadowDialog.getLatestDialog()
        val field = dialog.findViewById<TextInputEditText>(R.id.etFeedback)
        // An empty submit only sets the field error; the dialog stays.
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        assertEquals("Please enter your feedback", field.error)
        assertTrue(dialog.isShowing)

        field.setText("Lovely dots")
        dialog.findViewById<View>(R.id.btnSubmit).performClick()
        idle()
        assertFalse(dialog.isShowing)
        // Feedback is pushed under the user's feedback node on its own database instance, one
        // child per message.
        val sent = read("https://your-project-id-default-rtdb.firebasedatabase.example", "users/$uid/feedback").children
        assertEquals(listOf("Lovely dots"), sent.map { it.child("message").getValue(String::class.java) })
        assertEquals("Feedback sent. Thank you!", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun subscriptionBadgeAndExpiryFollowTheLivePremiumRecord() {
        val uid = signIn()
        val profile = profile()
        val badge = profile.findViewById<TextView>(R.id.tvSubscriptionBadge)
        val expiry = profile.findViewById<TextView>(R.id.tvExpiryDate)
        // The profile listens to the premium record, so writing it updates the badge and expiry
        // without reopening; endDate is in milliseconds.
        users.child(uid).child("premium").setValue(mapOf("isPremium" to true, "plan" to "pro", "endDate" to 1_900_000_000_000L))
        idle()
        assertEquals("PRO", badge.text)
        assertTrue(expiry.text.startsWith("Expires on ") && expiry.text.endsWith("2030"))

        // Setting only isPremium to false turns the badge back to FREE.
        users.child(uid).child("premium/isPremium").setValue(false)
        idle()
        assertEquals("FREE", badge.text)
    }

    @Test
    fun autoWallpaperSwitchSchedulesAndCancelsTheDailyUpdates() {
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
        val work = WorkManager.getInstance(context)
        // Enqueues the daily unique work, so its cancellation can be observed.
        work.enqueueUniqueWork("daily_wallpaper_update_work", ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<WallpaperUpdateWorker>().setInitialDelay(1, TimeUnit.DAYS).build())
        val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
        val toggle = profile().findViewById<MaterialSwitch>(R.id.switchAutoWallpaper)
        val prefs = SettingsStore(context, 7).sharedPreferences
        assertTrue(toggle.isChecked)

        toggle.isChecked = false
        // Switching off cancels the unique work and removes the alarm.
        assertEquals(WorkInfo.State.CANCELLED, work.getWorkInfosForUniqueWork("daily_wallpaper_update_work").get().single().state)
        assertNull(alarms.nextScheduledAlarm)

        // Switching on sets an alarm again, and switching off clears it.
        toggle.isChecked = true
        assertNotNull(alarms.nextScheduledAlarm)
        toggle.isChecked = false
        assertNull(alarms.nextScheduledAlarm)
        // The default true passed here shows that false was really stored.
        assertFalse(prefs.getBoolean("is_wallpaper_service_enabled", true))
    }

    /**
     * Taps share and unwraps the chooser: the shared text sits in the wrapped intent's EXTRA_TEXT.
     */
    private fun sharedText(profile: ProfileActivity): String {
        profile.findViewById<View>(R.id.btnShareApp).performClick()
        idle()
        val chooser = shadowOf(profile).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // getParcelableExtra(String) is deprecated from API 33 on.
        @Suppress("DEPRECATION")
        return (chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT))!!.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    @Test
    fun shareUsesTheStoredApplinkAndTheStoreLinkWhenTheReadFails() {
        // A stored app link is appended to the share text after a newline.
        FirebaseDatabase.getInstance("https://app-database.example").getReference("applink").setValue("https://example.org/get")
        idle()
        val profile = profile()
        assertTrue(sharedText(profile).endsWith("\nhttps://example.org/get"))

        // With the read failing, the text ends with the store page for this package.
        FirebaseDatabase.unreachable = true
        assertTrue(sharedText(profile).endsWith("https://play.google.com/store/apps/details?id=${context.packageName}"))
    }

    @Test
    fun logoutSignsOutAndOpensLoginInAFreshTask() {
        signIn()
        val profile = profile()
        // Logout signs out of Firebase, starts LoginActivity with FLAG_ACTIVITY_CLEAR_TASK so the
        // old task is dropped, and finishes the profile.
        profile.findViewById<View>(R.id.btnLogout).performClick()
        idle()
        assertNull(FirebaseAuth.getInstance().currentUser)
        val next = shadowOf(profile).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, next.component!!.className)
        assertTrue(next.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertTrue(profile.isFinishing)
    }
}
