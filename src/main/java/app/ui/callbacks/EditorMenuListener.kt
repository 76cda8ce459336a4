/*
 * Routes the editor screen's taps by the action number fixed at construction. Depending on that
 * number it opens a milestone sheet, opens a colour picker for one of four colours, closes the
 * editor, opens the set-wallpaper sheet, or rolls the settings back to the activity's
 * initialConfig. Both sheets wire their buttons to SheetActionListener and other listeners. The
 * milestone sheet hands the same Ref boxes to its pickers and its save button, so saving reads the
 * date and colour as they stand when tapped. All state lives in activity.prefs and the activity's
 * views.
 */
package app.ui.callbacks

import android.app.WallpaperManager
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.HapticFeedbackConstants
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputEditText
import app.util.DotGridRenderer
import kotlin.jvm.internal.Ref
import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * action picks the onClick branch: 0 is the milestone sheet, 1 to 4 are colour pickers, 5
 * finishes, and 6 is the wallpaper sheet. Any other value, negative ones included, runs the
 * restore branch.
 */
class EditorMenuListener(val activity: EditorActivity, val action: Int) :
    View.OnClickListener {
    override fun onClick(view: View) {
        when (action) {
            0 -> {
                val dialog = BottomSheetDialog(activity)
                val sheetView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_add_milestone, null)
                dialog.setContentView(sheetView)

                // Clear the sheet container's default background
                try {
                    val window = dialog.window
                    if (window != null) {
                        // design_bottom_sheet is the Material container around the inflated view.
                        // If it is missing, or the lookup throws, the sheet keeps its default
                        // background and still opens.
                        val bottomSheet =
                            window.findViewById<View?>(com.google.android.material.R.id.design_bottom_sheet)
                        if (bottomSheet != null) {
                            bottomSheet.background = ColorDrawable(Color.TRANSPARENT)
                        }
                    }
                } catch (_: Exception) {
                }

                // The date is a mutable box rather than a plain local, so the picker listener and
                // the save listener share one object. It starts at today, and the save branch
                // casts element to a non-null LocalDate, so it must not be null by the time Save
                // is tapped.
                val date = Ref.ObjectRef<LocalDate?>()
                date.element = LocalDate.now()

                val color = Ref.IntRef()
                color.element = activity.prefs.activeDotColor

                val datePreview = sheetView.findViewById<TextView>(R.id.tvDatePreview)
                val colorPreview = sheetView.findViewById<View>(R.id.previewMilestoneColor)
                val colorHex = sheetView.findViewById<TextView>(R.id.tvMilestoneColorHex)
                val emojiField = sheetView.findViewById<TextInputEditText>(R.id.etEmoji)

                // The pattern gives abbreviated weekday, abbreviated month, two-digit day and
                // four-digit year in the default locale. Only the starting value is written here.
                datePreview.setText(date.element!!.format(DateTimeFormatter.ofPattern("EEE, MMM dd, yyyy")))
                colorPreview.backgroundTintList = ColorStateList.valueOf(color.element)
                // Masking with 0xFFFFFF drops the alpha byte before formatting, so 0xFF3366CC
                // shows as #3366CC. Without the mask, a negative ARGB int would print as eight hex
                // digits.
                colorHex.setText(String.format("#%06X", 0xFFFFFF and color.element))

                val btnPickDate = sheetView.findViewById<LinearLayout>(R.id.btnPickDate)
                btnPickDate.setOnClickListener(ClickActionListener(activity, date, datePreview, 1))

                val btnPickMilestoneColor = sheetView.findViewById<LinearLayout>(R.id.btnPickMilestoneColor)
                btnPickMilestoneColor.setOnClickListener(
                    MarkerColorClickListener(
                        activity,
                        color,
                        colorPreview,
                        colorHex
                    )
                )

                val btnSaveMilestone = sheetView.findViewById<MaterialButton>(R.id.btnSaveMilestone)
                // This is the five-argument constructor, which fixes the listener's action to 3,
                // the milestone branch. It receives the same date and colour boxes handed to the
                // two picker buttons above.
                btnSaveMilestone.setOnClickListener(
                    SheetActionListener(
                        emojiField,
                        date,
                        color,
                        activity,
                        dialog
                    )
                )

                dialog.show()
            }

            1 -> {
                // The second argument is the picker's starting colour. The code given to
                // ColorPickListener differs from this menu's action: background passes 3, active
                // dot 0, inactive dot 2 and gradient end 1.
                activity.showColorPicker(
                    "Background Color",
                    activity.prefs.backgroundColor,
                    ColorPickListener(activity, 3)
                )
            }

            2 -> {
                activity.showColorPicker(
                    "Active Dot Color",
                    activity.prefs.activeDotColor,
                    ColorPickListener(activity, 0)
                )
            }

            3 -> {
                activity.showColorPicker(
                    "Inactive Dot Color",
                    activity.prefs.inactiveDotColor,
                    ColorPickListener(activity, 2)
                )
            }

            4 -> {
                // Gradient colours are comma-separated, with the end colour second. Fewer than two
                // entries default to Color.BLACK, opaque black. A malformed entry makes
                // Color.parseColor throw.
                val list = activity.prefs.gradientColors.split(",")
                // Only list[1] is read. A single value, or an empty pref that splits into one
                // element, falls back to black.
                activity.showColorPicker(
                    "Gradient End Color",
                    if (list.size > 1) Color.parseColor(list[1]) else Color.BLACK,
                    ColorPickListener(activity, 1)
                )
            }

            5 -> {
                // Closes the editor; this branch restores nothing and applies nothing.
                activity.finish()
            }

            6 -> {
                view.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                // Only a non-premium user whose required plan is "premium" is sent to
                // PremiumActivity. A premium user, or any other plan string, goes straight to the
                // wallpaper sheet.
                val s = activity.resolveRequiredPlan()
                if (!UserPlanManager.isPremium(activity) && s == "premium") {
                    activity.startActivity(
                        Intent(
                            activity,
                            PremiumActivity::class.java
                        )
                    )
                } else {
                    val dialog = BottomSheetDialog(activity)
                    val sheetView = LayoutInflater.from(activity).inflate(R.layout.bottom_sheet_set_wallpaper, null)
                    dialog.setContentView(sheetView)

                    try {
                        val window = dialog.window
                        if (window != null) {
                            val bottomSheet =
                                window.findViewById<View?>(com.google.android.material.R.id.design_bottom_sheet)
                            if (bottomSheet != null) {
                                bottomSheet.background = ColorDrawable(Color.TRANSPARENT)
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    // The wallpaper is rendered once, when the sheet opens, from
                    // loadThemeConfig(), on the click's thread and before the sheet shows. All
                    // three buttons reuse this bitmap and config, so whichever target is tapped
                    // gets the same image.
                    val renderer = DotGridRenderer(activity, 9)
                    val config = renderer.loadThemeConfig()
                    val bitmap = renderer.renderForScreen(config)
                    val instance = WallpaperManager.getInstance(activity)

                    // Actions 0, 1 and 2 map to home screen, lock screen and both in
                    // SheetActionListener, so each button must keep its matching value.
                    val btnHomeScreen = sheetView.findViewById<MaterialButton>(R.id.btnHomeScreen)
                    btnHomeScreen.setOnClickListener(
                        SheetActionListener(
                            activity,
                            instance,
                            bitmap,
                            config,
                            dialog,
                            0
                        )
                    )

                    val btnLockScreen = sheetView.findViewById<MaterialButton>(R.id.btnLockScreen)
                    btnLockScreen.setOnClickListener(
                        SheetActionListener(
                            activity,
                            instance,
                            bitmap,
                            config,
                            dialog,
                            1
                        )
                    )

                    val btnBoth = sheetView.findViewById<MaterialButton>(R.id.btnBoth)
                    btnBoth.setOnClickListener(
                        SheetActionListener(
                            activity,
                            instance,
                            bitmap,
                            config,
                            dialog,
                            2
                        )
                    )

                    dialog.show()
                }
            }

            else -> {
                // Restore the settings of the initial config
                activity.prefs.sharedPreferences.edit()
                    .putInt(
                        "bg_color",
                        activity.initialConfig.backgroundColor
                    )
                    .apply()
                // Each key gets its own edit and apply(). apply() updates the in-memory
                // preferences at once and writes to disk later, so reads below already see these
                // values.
                activity.prefs.sharedPreferences.edit()
                    .putInt(
                        "active_dot_color",
                        activity.initialConfig.activeDotColor
                    ).apply()
                activity.prefs.sharedPreferences.edit()
                    .putInt(
                        "inactive_dot_color",
                        activity.initialConfig.inactiveDotColor
                    )
                    .apply()
                activity.prefs.dotShape = activity.initialConfig.dotShape
                activity.prefs.sharedPreferences.edit()
                    .putBoolean(
                        "use_gradient",
                        activity.initialConfig.useGradient
                    ).apply()
                activity.prefs.gradientColors = activity.initialConfig.gradientColors
                activity.prefs.milestones = activity.initialConfig.milestones
                // The view refreshes run only after every write above. The gradient section and
                // its switch take prefs.useGradient as read back after the "use_gradient" write,
                // not initialConfig directly.
                activity.refreshColorPreviews()
                activity.setupShapeButtons()
                activity.setGradientVisibility(activity.prefs.useGradient)
                activity.gradientSwitch.setChecked(activity.prefs.useGradient)
                activity.refreshMilestones()
                activity.updateApplyButton(0L)
            }
        }
    }
}
