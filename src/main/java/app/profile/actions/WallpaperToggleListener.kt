/*
 * Saves the switch state and then starts or stops automatic wallpaper updates. Turning it on hands
 * scheduling to WallpaperApplier. Turning it off cancels both the alarm and the unique work, using
 * the request code and work name that WallpaperApplier shares. The listener runs on every change
 * of checked state, including changes made in code with setChecked.
 */
package app.profile.actions

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.widget.CompoundButton
import android.widget.Toast
import androidx.work.WorkManager
import app.storage.SettingsStore
import app.wallpaper.WallpaperApplier
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.eltarex.wallpaper.dotswallapaper.wallpaper.WallpaperAlarmReceiver

class WallpaperToggleListener(
    private val settingsStore: SettingsStore,
    private val activity: ProfileActivity
) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // The preference is saved before scheduling or cancelling. apply() writes asynchronously,
        // and other readers must use this same key.
        settingsStore.sharedPreferences.edit().putBoolean("is_wallpaper_service_enabled", isChecked).apply()
        if (isChecked) {
            WallpaperApplier.scheduleUpdates(activity)
            Toast.makeText(activity, "Wallpaper automatic updates enabled", Toast.LENGTH_SHORT).show()
        } else {
            val cancelIntent = Intent(activity, WallpaperAlarmReceiver::class.java)
            // The alarm is found by receiver component and request code, so both must match
            // the ones used when scheduling, or cancel() removes nothing.
            val cancelPending = PendingIntent.getBroadcast(
                activity, WallpaperApplier.ALARM_REQUEST_CODE, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // If no matching alarm is pending, cancel() does nothing, so turning the switch off
            // twice is harmless.
            alarmManager.cancel(cancelPending)
            // Cancels the unique daily work; WorkManager runs the cancel on its task executor
            val workScheduler = WorkManager.getInstance(activity)
            // Work queued under a different name is left running.
            workScheduler.cancelUniqueWork(WallpaperApplier.WORK_NAME)
            Toast.makeText(activity, "Wallpaper automatic updates disabled", Toast.LENGTH_SHORT).show()
        }
    }
}
