/*
 * Turns an alarm broadcast into a one-time WorkManager job running WallpaperUpdateWorker, so the
 * update runs outside the short-lived receiver.
 */
package com.eltarex.wallpaper.dotswallapaper.wallpaper

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager

class WallpaperAlarmReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        Log.d("WallpaperAlarmReceiver", "Alarm received! Enqueuing wallpaper update work.")

        // Each alarm enqueues a new, non-unique request tagged daily_wallpaper_update, so repeated
        // alarms can queue several runs.
        val updateWork = OneTimeWorkRequestBuilder<WallpaperUpdateWorker>()
            .addTag("daily_wallpaper_update")
            .build()

        WorkManager.getInstance(context).enqueue(updateWork)
    }
}
