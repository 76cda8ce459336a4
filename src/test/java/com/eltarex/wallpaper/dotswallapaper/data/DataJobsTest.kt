/*
 * Checks the app's data jobs against Firestore, the Realtime Database and WorkManager: the update
 * check, user record sync, pricing by locale country, the premium upgrade and the plan check that
 * expires premium. Each test seeds data and calls a manager whose answer comes back through a
 * callback or a written record. It then drains the main looper with idle() before asserting, so
 * queued callbacks have run. setUp resets both database singletons, signs out and installs a test
 * WorkManager. tearDown clears the unreachable flags that some tests set to make database calls
 * fail.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkManager
import androidx.work.testing.WorkManagerTestInitHelper
import app.storage.SettingsStore
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperUpdateWorker
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class DataJobsTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A getter, so each access looks the instance up again after setUp has reset the singletons; a
     * stored field would be resolved before setUp runs.
     */
    private val rtdb get() = FirebaseDatabase.getInstance("https://sample-project-rtdb.example")
    /**
     * One day in milliseconds, 86,400,000.
     */
    private val day = 24L * 60 * 60 * 1000

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Signs in through Google and then Firebase with the same token; the !! fails the test if no
     * user results.
     */
    private fun signIn(): String {
        val account = GoogleSignInAccount.zaa("g-1", "token-1", "ann@example.com", "Ann", null, null, null, 0L, "g-1", HashSet<Scope>())
        GoogleSignIn.getSignedInAccountFromIntent(Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, account))
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null))
        idle()
        return FirebaseAuth.getInstance().currentUser!!.uid
    }

    /**
     * task.result is taken only after idle(), once the one-shot read has finished.
     */
    private fun read(path: String): DataSnapshot {
        val task = rtdb.getReference(path).get()
        idle()
        return task.result
    }

    @Before
    fun setUp() {
        FirebaseDatabase.reset()
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
        WorkManagerTestInitHelper.initializeTestWorkManager(context)
    }

    @After
    fun tearDown() {
        FirebaseDatabase.unreachable = false
        FirebaseFirestore.unreachable = false
    }

    private fun checkUpdate(): UpdateManager.UpdateInfo? {
        // A non-null marker tells a null answer apart from no answer: if the callback never runs,
        // casting the string to UpdateInfo? throws and the test fails.
        var result: Any? = "no answer"
        UpdateManager.checkForUpdate(context) { result = it }
        idle()
        return result as UpdateManager.UpdateInfo?
    }

    @Test
    fun updateCheckReportsOnlyANewerVersion() {
        val version = FirebaseFirestore.getInstance().collection("appConfig").document("version")
        version.set(mapOf("versionCode" to 99, "updateUrl" to "https://example.org/app", "isImportant" to true))
        idle()
        val info = checkUpdate()!!
        assertEquals(99, info.versionCode)
        assertEquals("https://example.org/app", info.updateUrl)
        assertTrue(info.isImportant)

        // set replaces the whole document, so the lower version arrives without the link or the
        // importance flag.
        version.set(mapOf("versionCode" to 1))
        idle()
        assertNull(checkUpdate())
        FirebaseFirestore.unreachable = true
        assertNull(checkUpdate())
    }

    @Test
    fun syncUserCreatesTheRecordThenCountsSessionsAndLogins() {
        val uid = signIn()
        var completed = 0
        // The first call, with true, creates the record; the second, with false, raises
        // sessionCount from 1 to 2 and loginCount to 1, and each call completes once.
        UserRepository.syncUser(FirebaseAuth.getInstance().currentUser!!, true) { completed++ }
        idle()
        val created = read("users/$uid")
        assertEquals("Ann", created.child("profile").child("name").getValue(String::class.java))
        assertEquals(false, created.child("premium").child("isPremium").getValue(Boolean::class.java))
        assertEquals(1L, created.child("app").child("sessionCount").getValue(Long::class.java))

        UserRepository.syncUser(FirebaseAuth.getInstance().currentUser!!, false) { completed++ }
        idle()
        val updated = read("users/$uid")
        assertEquals(2L, updated.child("app").child("sessionCount").getValue(Long::class.java))
        assertEquals(1L, updated.child("meta").child("loginCount").getValue(Long::class.java))
        assertEquals(2, completed)
    }

    @Test
    fun pricingComesFromTheCountryNodeElseDefaultAndSurvivesAFailedRead() {
        // IN has only currency and pro. The results show the country node is used whole rather
        // than merged with default: IN's missing symbol and premium come out as "$" and 9.99, not
        // E and 5.0. The fourth and sixth fields, which are in neither node, are 19.99 and 49.99
        // both times.
        val pricing = FirebaseDatabase.getInstance("https://pricing-db.example").getReference("pricing")
        pricing.child("default").setValue(mapOf("currency" to "EUR", "symbol" to "E", "pro" to 2.5, "premium" to 5.0))
        pricing.child("IN").setValue(mapOf("currency" to "INR", "pro" to 99.0))
        idle()
        // Restored after each fetch so later tests keep their locale.
        val before = Locale.getDefault()
        var done = 0
        fun fetch(country: String) {
            // The country of the default locale picks the node; DE has none and falls back to
            // default.
            Locale.setDefault(Locale("en", country))
            PricingManager.fetchPricing(context) { done++ }
            idle()
            Locale.setDefault(before)
        }
        fetch("DE")
        assertEquals(PricingData("EUR", "E", 2.5, 19.99, 5.0, 49.99), PricingManager.getPricing(context))
        fetch("IN")
        assertEquals(PricingData("INR", "$", 99.0, 19.99, 9.99, 49.99), PricingManager.getPricing(context))
        // The failed third fetch still calls back, so done reaches 3, and the IN price from the
        // second fetch stays cached.
        FirebaseDatabase.unreachable = true
        fetch("IN")
        assertEquals(3, done)
        assertEquals(99.0, PricingManager.getPricing(context).proPrice, 0.0)
    }

    @Test
    fun upgradeMarksThePlanAndRecordsThePurchase() {
        val uid = signIn()
        var result: Boolean? = null
        // For "pro" the plan spans exactly 180 days, and the purchase document is keyed by the
        // payment id.
        UserRepository.upgradeToPremium(uid, "pro", "pay_1", 2.5, "EUR") { result = it }
        idle()
        assertEquals(true, result)
        val premium = read("users/$uid/premium")
        assertEquals(true, premium.child("isPremium").getValue(Boolean::class.java))
        val months6 = premium.child("endDate").getValue(Long::class.java)!! - premium.child("startDate").getValue(Long::class.java)!!
        assertEquals(180 * day, months6)
        val purchase = FirebaseFirestore.getInstance().collection("users").document(uid).collection("purchases").document("pay_1").get()
        idle()
        // Read through Number so the check holds whichever numeric type the store returns.
        assertEquals(2.5, (purchase.result.get("amountPaid") as Number).toDouble(), 0.0)

        // With the database unreachable the upgrade reports false through the same callback.
        FirebaseDatabase.unreachable = true
        UserRepository.upgradeToPremium(uid, "premium", "pay_2", 5.0, "EUR") { result = it }
        idle()
        assertEquals(false, result)
    }

    @Test
    fun expiredPremiumFallsBackToNormalAndResetsAPremiumTheme() {
        val uid = signIn()
        val settings = SettingsStore(context, 7)
        // commit() stores the flag synchronously, before the plan check reads it.
        settings.sharedPreferences.edit().putBoolean("use_gradient", true).commit()
        // Ended a day ago: the check must drop to normal locally, switch the gradient off, write
        // isPremium false back and enqueue one redraw.
        rtdb.getReference("users/$uid/premium").setValue(mapOf("isPremium" to true, "endDate" to System.currentTimeMillis() - day))
        idle()
        UserPlanManager.fetchUserPlan(context)
        idle()
        assertFalse(UserPlanManager.isPremium(context))
        assertFalse(settings.useGradient)
        assertEquals(false, read("users/$uid/premium/isPremium").getValue(Boolean::class.java))
        // WorkManager tags each request with its worker's class name, so this finds the redraw
        // whatever its unique name.
        val redraws = WorkManager.getInstance(context).getWorkInfosByTag(WallpaperUpdateWorker::class.java.name).get()
        assertEquals(1, redraws.size)
    }

    @Test
    fun aFailedPlanReadUsesTheCachedPlanAndItsExpiry() {
        signIn()
        context.getSharedPreferences("user_plan_prefs", Context.MODE_PRIVATE).edit()
            .putString("user_plan", "premium").putLong("plan_end_date", System.currentTimeMillis() + day).commit()
        // The read fails, so the plan comes from user_plan_prefs: premium ending a day from now
        // still counts.
        FirebaseDatabase.unreachable = true
        UserPlanManager.fetchUserPlan(context)
        idle()
        assertTrue(UserPlanManager.isPremium(context))

        // An end date 1 ms after the epoch is long past, so the cached plan no longer counts as
        // premium.
        context.getSharedPreferences("user_plan_prefs", Context.MODE_PRIVATE).edit().putLong("plan_end_date", 1L).commit()
        UserPlanManager.fetchUserPlan(context)
        idle()
        assertFalse(UserPlanManager.isPremium(context))
    }
}
