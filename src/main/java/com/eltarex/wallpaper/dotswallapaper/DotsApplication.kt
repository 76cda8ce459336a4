/*
 * Sets up process-wide state when the app starts. It stores the singleton instance and turns on
 * Crashlytics collection. It pins the night mode to light, and only when a Firebase user is
 * already signed in does it start loading that user's plan through UserPlanManager.
 */
package com.eltarex.wallpaper.dotswallapaper

import android.app.Application
import androidx.appcompat.app.AppCompatDelegate
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.crashlytics.FirebaseCrashlytics

class DotsApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        
        // Force light mode for the whole application.
        if (AppCompatDelegate.getDefaultNightMode() != AppCompatDelegate.MODE_NIGHT_NO) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }

        if (FirebaseAuth.getInstance().currentUser != null) {
            UserPlanManager.fetchUserPlan(this)
        }
    }

    companion object {
        /**
         * Null until onCreate runs, and only this class can assign it.
         */
        var instance: DotsApplication? = null
            private set
    }
}
