package app.wallpaper

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperAlarmReceiver
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperUpdateWorker
import java.time.LocalDate
import java.time.ZoneId

/**
 * Re-applies the saved wallpapers and schedules the daily update. Rendering happens in
 * WallpaperUpdateWorker (through WallpaperUpdateRun), never on the caller's thread.
 */
object WallpaperApplier {
    const val WORK_NAME = "daily_wallpaper_update_work"
    const val ALARM_REQUEST_CODE = 1001

    fun apply(context: Context) = applyWallpaper(context)

    /** Enqueues one refresh; a refresh still pending or running is kept rather than doubled. */
    fun applyWallpaper(context: Context) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            WORK_NAME, ExistingWorkPolicy.KEEP, OneTimeWorkRequestBuilder<WallpaperUpdateWorker>().build()
        )
    }

    fun onWallpaperApplied(context: Context) = scheduleUpdates(context)

    /** Sets the alarm for the next midnight; WallpaperAlarmReceiver then runs the refresh. */
    fun scheduleUpdates(context: Context) {
        val pending = PendingIntent.getBroadcast(
            context, ALARM_REQUEST_CODE, Intent(context, WallpaperAlarmReceiver::class.java),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val nextMidnight = LocalDate.now().plusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()
        // Exact alarms only where the app may use them (API 31+ asks for the permission).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMidnight, pending)
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, nextMidnight, pending)
        }
    }
}
