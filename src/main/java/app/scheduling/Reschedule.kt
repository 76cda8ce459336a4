package app.scheduling

import android.content.Context
import app.wallpaper.WallpaperApplier

/** After a successful refresh: the next daily alarm. */
fun reschedule(context: Context) = WallpaperApplier.scheduleUpdates(context)
