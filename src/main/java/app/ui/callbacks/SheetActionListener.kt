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

/**
 * The first constructor serves actions 0 to 2 (home, lock, both) with manager, bitmap and config
 * payloads. The second always sets action 3 with a text field, a date ref and a colour ref. The
 * casts in onClick depend on this pairing.
 */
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
        val s = "classic_dark"
        when (action) {
            0 -> {
                val manager = payloadA as WallpaperManager
                val bitmap = payloadB as Bitmap
                val config = payloadC as ThemeConfig
                try {
                    // If setting fails, the sheet closes and nothing is saved or tracked.
                    manager.setBitmap(bitmap, null, true, WallpaperManager.FLAG_SYSTEM)
                } catch (e: Exception) {
                    e.printStackTrace()
                    dialog.dismiss()
                    return
                }
                val b2 = activity.prefs.source
                val i1 = 1
                // ORs in bit 1 so an earlier lock-screen bit survives; a stored 2 becomes 3.
                val i2 = b2.getInt("last_target_flags", 0) or i1
                b2.edit().putInt("last_target_flags", i2).apply()
                activity.prefs.saveThemeConfig(config, "home_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                // Falls back to "classic_dark" when no theme mode is stored.
                val string = activity.prefs.source.getString("theme_mode", s)
                WallpaperRepository.trackWallpaperApply(string ?: s)
                // A duration of 0 is Toast.LENGTH_SHORT.
                Toast.makeText(activity, R.string.wallpaper_set_success, 0).show()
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
                val b2 = activity.prefs.source
                val i1 = 2
                // ORs in bit 2 so an earlier home-screen bit survives; a stored 1 becomes 3.
                val i2 = i1 or b2.getInt("last_target_flags", 0)
                b2.edit().putInt("last_target_flags", i2).apply()
                activity.prefs.saveThemeConfig(config, "lock_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                val string = activity.prefs.source.getString("theme_mode", s)
                WallpaperRepository.trackWallpaperApply(string ?: s)
                Toast.makeText(activity, R.string.wallpaper_set_success, 0).show()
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
                val b3 = activity.prefs.source
                // Overwrites rather than merges, since both targets are now set.
                b3.edit().putInt(
                    "last_target_flags",
                    WallpaperManager.FLAG_SYSTEM or WallpaperManager.FLAG_LOCK
                ).apply()
                // The same config is stored under both the home and lock keys.
                activity.prefs.saveThemeConfig(config, "home_theme_config")
                activity.prefs.saveThemeConfig(config, "lock_theme_config")
                WallpaperApplier.onWallpaperApplied(activity)
                val string = activity.prefs.source.getString("theme_mode", s)
                WallpaperRepository.trackWallpaperApply(string ?: s)
                Toast.makeText(activity, R.string.wallpaper_set_success, 0).show()
                dialog.dismiss()
            }

            else -> {
                val textField = payloadA as TextInputEditText
                val dateRef = payloadB as Ref.ObjectRef<*>
                val colorRef = payloadC as Ref.IntRef
                // The label is trimmed; an empty label is still saved.
                val s2 = textField.text.toString().trim()
                // The date ref must hold a non-null LocalDate, or this cast throws.
                val date = dateRef.element as LocalDate
                val milestone = Milestone(date, colorRef.element, s2)
                val list = activity.prefs.milestones
                // Builds a new list and assigns it, so the milestones setter receives the whole
                // updated list.
                val list1 = ArrayList(list)
                list1.add(milestone)
                activity.prefs.milestones = list1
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
