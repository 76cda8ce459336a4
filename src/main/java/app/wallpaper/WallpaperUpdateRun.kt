/*
 * Performs one background wallpaper refresh for WallpaperUpdateWorker. It reads settings from
 * SettingsStore and returns success early when the service is off without a forced redraw, or when
 * no target is chosen. Otherwise it renders a bitmap with DotGridRenderer at the screen size for
 * the home screen, the lock screen or both, using each screen's stored theme config. After a
 * successful run it calls reschedule; any exception is reported to Crashlytics and logged, and the
 * work is retried or failed based on the worker's attempt count.
 */
package app.wallpaper

import android.app.WallpaperManager
import android.content.Context
import android.os.Build
import android.util.DisplayMetrics
import android.util.Log
import android.view.WindowManager
import androidx.work.ListenableWorker
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperUpdateWorker
import com.google.firebase.crashlytics.FirebaseCrashlytics
import app.scheduling.reschedule
import app.storage.SettingsStore
import app.util.DotGridRenderer

class WallpaperUpdateRun(val worker: WallpaperUpdateWorker) {
    suspend fun doWork(): ListenableWorker.Result {
        val store = SettingsStore(worker.applicationContext, 7)
        val prefs = store.sharedPreferences
        // Input data can force a run even when the service setting is off; a missing key means
        // false.
        val forceRedraw = worker.inputData.getBoolean("force_redraw", false)
        
        // Only proceed if wallpaper service is enabled or force redraw is requested
        if (!prefs.getBoolean("is_wallpaper_service_enabled", true) && !forceRedraw) {
            return ListenableWorker.Result.success()
        }
        
        // Bit mask of WallpaperManager flags; for example 3 sets both FLAG_SYSTEM (1) and
        // FLAG_LOCK (2), so both screens are redrawn.
        val updateFlags = prefs.getInt("last_target_flags", 0)
        if (updateFlags == 0) return ListenableWorker.Result.success() // No targets selected, no work needed
        
        try {
            val renderer = DotGridRenderer(worker.applicationContext, 9)
            val wallpaperManager = WallpaperManager.getInstance(worker.applicationContext)
            val windowManager = worker.applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            
            // API 30 and later use the current window bounds; older versions read the real display
            // metrics, which include system bars.
            val (width, height) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                val bounds = windowManager.currentWindowMetrics.bounds
                Pair(bounds.width(), bounds.height())
            } else {
                val metrics = DisplayMetrics().also { windowManager.defaultDisplay.getRealMetrics(it) }
                Pair(metrics.widthPixels, metrics.heightPixels)
            }
            
            if (updateFlags and WallpaperManager.FLAG_SYSTEM != 0) {
                // A missing stored home config falls back to the renderer's own config.
                val themeConfig = store.loadThemeConfig("home_theme_config") 
                    ?: renderer.loadThemeConfig()
                    
                val bitmap = renderer.renderWithDefaults(width, height, themeConfig)
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                // Freed right after setBitmap, releasing its pixel memory before the next screen
                // is rendered.
                bitmap.recycle()
            }
            
            if (updateFlags and WallpaperManager.FLAG_LOCK != 0) {
                val themeConfig = store.loadThemeConfig("lock_theme_config")
                    ?: renderer.loadThemeConfig()
                    
                val bitmap = renderer.renderWithDefaults(width, height, themeConfig)
                wallpaperManager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
                bitmap.recycle()
            }
            
            // Reached only after every selected screen is set; an exception skips rescheduling.
            reschedule(worker.applicationContext)
            
            return ListenableWorker.Result.success()
        } catch (e: Exception) {
            // Record error in Crashlytics
            with(FirebaseCrashlytics.getInstance()) {
                // runAttemptCount starts at zero, so one is added to report a 1-based attempt
                // number.
                setCustomKey("run_attempt", worker.runAttemptCount + 1)
                setCustomKey("wallpaper_flags", updateFlags)
                setCustomKey("service_enabled", prefs.getBoolean("is_wallpaper_service_enabled", true))
                recordException(e)
            }
            
            Log.e(
                "WallpaperUpdateWorker", 
                "Wallpaper update failed on attempt ${worker.runAttemptCount + 1}/3. " +
                "Flags: $updateFlags, Service enabled: ${prefs.getBoolean("is_wallpaper_service_enabled", true)}",
                e
            )
            
            // Retry on failure, max 3 attempts
            return if (worker.runAttemptCount < 3) {
                Log.w("WallpaperUpdateWorker", "Retrying wallpaper update...")
                // Reached while runAttemptCount is 0, 1 or 2; at 3 the else branch returns
                // failure.
                ListenableWorker.Result.retry()
            } else {
                Log.e("WallpaperUpdateWorker", "Maximum retry attempts reached. Giving up.")
                ListenableWorker.Result.failure()
            }
        }
    }
}
