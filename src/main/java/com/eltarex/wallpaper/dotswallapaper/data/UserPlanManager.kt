/*
 * Keeps the user's plan ("normal" or "premium") and its end time in a process-wide memory cache
 * backed by SharedPreferences, and refreshes it from the signed-in user's premium node in Firebase
 * Realtime Database. fetchUserPlan reads the server once, and every outcome ends in savePlan, or
 * in loadPlanFromPrefs when the read is cancelled, before onComplete runs. getUserPlan and
 * isPremium read the cache, and the isPlanLoaded flag makes them load it from preferences on first
 * use. Loading and fetching both treat a premium plan whose end time has passed as normal; when
 * the settings store reports the default theme, they also reset the settings and enqueue a forced
 * wallpaper redraw.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperUpdateWorker
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import app.storage.SettingsStore

object UserPlanManager {

    /**
     * The preference file and keys are shared by loadPlanFromPrefs and savePlan, so renaming them
     * leaves previously stored plans unread.
     */
    private const val PREFS_NAME = "user_plan_prefs"
    private const val KEY_PLAN = "user_plan"
    private const val KEY_END_DATE = "plan_end_date"

    // In-memory copy of the stored plan
    @Volatile
    private var cachedPlan: String = "normal"
    @Volatile
    private var cachedEndDate: Long = 0L
    @Volatile
    private var isPlanLoaded = false

    /**
     * Created lazily on the first fetch and bound to an explicit database URL rather than the
     * default instance.
     */
    private val database: FirebaseDatabase by lazy {
        FirebaseDatabase.getInstance("https://sample-project-rtdb.example")
    }

    /**
     * Load the cached plan from SharedPreferences into memory.
     */
    internal fun loadPlanFromPrefs(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key or a stored null both fall back to "normal", and a missing end date falls
        // back to 0, which the expiry check below treats as no end.
        var plan = prefs.getString(KEY_PLAN, "normal") ?: "normal"
        var endDate = prefs.getLong(KEY_END_DATE, 0L)

        // Check if premium has expired since last cache
        val now = System.currentTimeMillis()
        // Expiry needs all three conditions: the plan is premium, the end time is positive and now
        // is past it; e.g. endDate 1000 with now 1001 expires, while endDate 0 never expires.
        if (plan == "premium" && endDate > 0 && now > endDate) {
            // Premium expired: reset the settings when needed and fall back to the normal plan
            val settings = SettingsStore(context, 7)
            // Settings are reset and the wallpaper redrawn only when isDefaultTheme() is true;
            // otherwise only the plan is downgraded.
            if (settings.isDefaultTheme()) {
                settings.resetToDefaults()
                val data = workDataOf("force_redraw" to true)
                // The request is only enqueued and nothing waits for it, so the plan is downgraded
                // whether or not the redraw has run yet.
                WorkManager.getInstance(context).enqueue(
                    OneTimeWorkRequestBuilder<WallpaperUpdateWorker>().setInputData(data).build()
                )
            }
            plan = "normal"
            endDate = 0L
            // Also update the stored plan so the next launch starts as normal
            prefs.edit().putString(KEY_PLAN, "normal").apply()
        }

        cachedPlan = plan
        cachedEndDate = endDate
        // The flag is set last, so a thread that reads it as true through the volatile field also
        // sees the plan and end date written above.
        isPlanLoaded = true
    }

    /**
     * Save the plan to both in-memory cache and SharedPreferences.
     */
    internal fun savePlan(context: Context, plan: String, endDate: Long) {
        // Memory is updated before apply() writes to disk asynchronously, so getUserPlan returns
        // the new plan at once even if the write has not finished.
        cachedPlan = plan
        cachedEndDate = endDate
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_PLAN, plan)
            .putLong(KEY_END_DATE, endDate)
            .apply()
        isPlanLoaded = true
    }

    /**
     * Fetch user plan from Firebase RTDB and save to SharedPreferences.
     */
    fun fetchUserPlan(context: Context, onComplete: () -> Unit = {}) {
        // With no signed-in user the plan is forced to normal and stored, and the server is never
        // read.
        val user = FirebaseAuth.getInstance().currentUser ?: run {
            savePlan(context, "normal", 0L)
            onComplete()
            return
        }

        val premiumRef = database.getReference("users")
            .child(user.uid)
            .child("premium")

        premiumRef.addListenerForSingleValueEvent(
            object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    // Missing fields default to not premium and end time 0; a premium record with
                    // endDate 0 is saved as premium with no expiry.
                    val isPremium = snapshot.child("isPremium").getValue(Boolean::class.java) ?: false
                    val endDate = snapshot.child("endDate").getValue(Long::class.java) ?: 0L
                    val now = System.currentTimeMillis()

                    if (!isPremium) {
                        savePlan(context, "normal", 0L)
                    } else if (endDate > 0 && now > endDate) {
                        // Premium expired on server
                        val settings = SettingsStore(context, 7)
                        if (settings.isDefaultTheme()) {
                            settings.resetToDefaults()
                            val data = workDataOf("force_redraw" to true)
                            WorkManager.getInstance(context).enqueue(
                                OneTimeWorkRequestBuilder<WallpaperUpdateWorker>().setInputData(data).build()
                            )
                        }
                        // The local downgrade is saved before the server write, which has no
                        // completion listener, so onComplete neither waits for nor learns its
                        // result.
                        savePlan(context, "normal", 0L)
                        // Also update server to mark as not premium
                        premiumRef.updateChildren(
                            mapOf<String, Any>("isPremium" to false)
                        )
                    } else {
                        savePlan(context, "premium", endDate)
                    }
                    onComplete()
                }

                // On a failed read the last stored plan is reloaded, which also applies the local
                // expiry check, and callers still get onComplete.
                override fun onCancelled(error: DatabaseError) {
                    FirebaseCrashlytics.getInstance().apply {
                        setCustomKey("operation", "fetch_user_plan")
                        setCustomKey("user_id", user.uid)
                        recordException(error.toException())
                    }
                    loadPlanFromPrefs(context)
                    onComplete()
                }
            }
        )
    }

    /** Returns "normal" or "premium" from cache. */
    fun getUserPlan(context: Context): String {
        if (!isPlanLoaded) {
            loadPlanFromPrefs(context)
        }
        return cachedPlan
    }

    /** Convenience helper */
    fun isPremium(context: Context): Boolean =
        getUserPlan(context) == "premium"
}
