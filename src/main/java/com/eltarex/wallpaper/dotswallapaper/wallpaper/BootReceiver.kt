/*
 * Re-applies the last wallpaper after a reboot, an app update, or a clock or time-zone change,
 * using values stored in wallpaper_prefs.
 */
package com.eltarex.wallpaper.dotswallapaper.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import app.wallpaper.WallpaperApplier

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        val action = intent?.action ?: return

        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_TIME_CHANGED,
            Intent.ACTION_TIMEZONE_CHANGED -> {

                val prefs = context.applicationContext
                    .getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)

                // A stored target-flags value of 0, which is also the default, means no wallpaper
                // was applied yet, so nothing is re-applied. The service flag defaults to enabled.
                val hasApplied = prefs.getInt("last_target_flags", 0) != 0
                val isServiceEnabled = prefs.getBoolean("is_wallpaper_service_enabled", true)

                if (hasApplied && isServiceEnabled) {
                    // Re-apply the last applied wallpaper
                    WallpaperApplier.applyWallpaper(context)
                }
            }
        }
    }
}
