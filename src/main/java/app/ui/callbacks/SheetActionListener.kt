/*
 * Handles the buttons of two editor sheets: applying a rendered wallpaper to the home screen, lock
 * screen or both, and saving a new milestone. The constructor that ran decides what the three
 * untyped payload fields hold. The wallpaper constructor takes action from its caller and stores
 * the manager, bitmap and config. The milestone constructor stores the text field, date box and
 * colour box and fixes action to 3. onClick casts the payloads back by action, so a wallpaper
 * listener must be given 0, 1 or 2. Each branch that completes dismisses the dialog.
 */
package app.ui.callbacks

import android.app.WallpaperManager
import android.graphics.Bitmap
import android.view.View
import android.widget.Toast
import app.wallpaper.WallpaperApplier
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.WallpaperRepository
import com.eltarex.wallpaper.dotswallapaper.model.Milestone
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref
import java.time.LocalDate

class SheetActionListener : View.OnClickListener {
    val action: Int
    val activity: EditorActivity
    val payloadA: Any
    val payloadB: Any
    val payloadC: Any
    val dialog: BottomSheetDialog

    constructor(
        activity: EditorActivity,
        manager: WallpaperManager,
        bitmap: Bitmap,
        config: ThemeConfig,
        dialog: BottomSheetDialog,
        action: Int
    ) {
        this.action = action
        this.activity = activity
        payloadA = manager
        payloadB = bitmap
        payloadC = config
        this.dialog = dialog
    }

    override fun onClick(view: View) {
        // This fallback covers both a missing theme_mode and a null result from getString.
        val defaultThemeMode = "classic_dark"
        when (action) {
            0 -> {
                val manager = payloadA as WallpaperManager
                val bitmap = payloadB as Bitmap
                val config = payloadC as ThemeConfig
                try {
                    // The null crop hint applies the whole bitmap, and true allows backup. On any
                    // exception nothing is saved and no toast shows; the sheet just closes.
                    manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dialog.dismiss()
                    return
                }
                val sharedPrefs = activity.prefs.sharedPreferences
                // ORs into the stored flags instead of replacing them, so targets accumulate. With
                // FLAG_LOCK (2) already stored, a home apply stores 1 | 2 = 3. No branch here ever
                // clears a bit.
                val targetFlags = sharedPrefs.getInt("last_target_flags", 0) or WallpaperManager.FLAG_SYSTEM
                sharedPrefs.edit().putInt("last_target_flags", targetFlags).apply()
                // Saved only after setBitmap succeeds, so the stored config matches what was
                // applied.
                activity.prefs.saveThemeConfig(config, "home_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                val themeMode = activity.prefs.sharedPreferences.getString("theme_mode", defaultThemeMode)
                WallpaperRepository.trackWallpaperApply(themeMode ?: defaultThemeMode)
                Toast.makeText(activity, R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }

            1 -> {
                val manager = payloadA as WallpaperManager
                val bitmap = payloadB as Bitmap
                val config = payloadC as ThemeConfig
                try {
                    manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_LOCK)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dialog.dismiss()
                    return
                }
                val sharedPrefs = activity.prefs.sharedPreferences
                // Same accumulation as the home branch, with FLAG_LOCK as the added bit.
                val targetFlags = WallpaperManager.FLAG_LOCK or sharedPrefs.getInt("last_target_flags", 0)
                sharedPrefs.edit().putInt("last_target_flags", targetFlags).apply()
                activity.prefs.saveThemeConfig(config, "lock_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                val themeMode = activity.prefs.sharedPreferences.getString("theme_mode", defaultThemeMode)
                WallpaperRepository.trackWallpaperApply(themeMode ?: defaultThemeMode)
                Toast.makeText(activity, R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }

            2 -> {
                val manager = payloadA as WallpaperManager
                val bitmap = payloadB as Bitmap
                val config = payloadC as ThemeConfig
                try {
                    manager.setBitmap(
                        bitmap,
                        null,
                        true,
                        WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
                    )
                } catch (e: Exception) {
                    e.printStackTrace()
                    dialog.dismiss()
                    return
                }
                val sharedPrefs = activity.prefs.sharedPreferences
                // Writes 3 outright, since both bits are set whatever was stored before.
                sharedPrefs.edit().putInt(
                    "last_target_flags",
                    WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
                ).apply()
                // Both per-screen keys get the same config, matching the single bitmap applied to
                // both screens.
                activity.prefs.saveThemeConfig(config, "home_theme_config")
                activity.prefs.saveThemeConfig(config, "lock_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                val themeMode = activity.prefs.sharedPreferences.getString("theme_mode", defaultThemeMode)
                WallpaperRepository.trackWallpaperApply(themeMode ?: defaultThemeMode)
                Toast.makeText(activity, R.string.wallpaper_set_success, Toast.LENGTH_SHORT).show()
                dialog.dismiss()
            }

            else -> {
                val textField = payloadA as TextInputEditText
                val dateRef = payloadB as Ref.ObjectRef<*>
                val colorRef = payloadC as Ref.IntRef
                // The trimmed text is kept as is, and an empty field is not rejected.
                val emoji = textField.text.toString().trim()
                // This cast to a non-null LocalDate throws if the box holds null. The
                // add-milestone sheet seeds it with today.
                val date = dateRef.element as LocalDate
                val milestone = Milestone(date, colorRef.element, emoji)
                val list = activity.prefs.milestones
                // Copies the list, appends, and assigns the copy back through the milestones
                // setter, so the list read from prefs is never mutated in place. Nothing stops the
                // same date from being added twice.
                val updatedList = ArrayList(list)
                updatedList.add(milestone)
                activity.prefs.milestones = updatedList
                activity.refreshMilestones()
                activity.updateApplyButton(0L)
                dialog.dismiss()
            }
        }
    }

    constructor(
        textField: TextInputEditText,
        dateRef: Ref.ObjectRef<*>,
        colorRef: Ref.IntRef,
        activity: EditorActivity,
        dialog: BottomSheetDialog
    ) {
        action = 3
        payloadA = textField
        payloadB = dateRef
        payloadC = colorRef
        this.activity = activity
        this.dialog = dialog
    }
}
