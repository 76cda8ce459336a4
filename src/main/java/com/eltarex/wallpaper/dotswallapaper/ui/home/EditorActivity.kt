/*
 * Drives a wallpaper editor screen whose controls take their starting values from SettingsStore
 * and pass each change to callback objects that receive this activity and a selector number.
 * onCreate corrects a few stored values and binds the views. It then takes an initialConfig
 * snapshot of the settings and gives each control its stored value before attaching its listener.
 * It ends by building the milestone chips and calling updateApplyButton. updateApplyButton asks
 * resolveRequiredPlan whether the current settings need the premium plan, relabels the apply
 * button, shows the revert button when the user lacks premium, and restarts the preview job.
 * Colors are chosen in a bottom sheet built by showColorPicker, and refreshColorPreviews copies
 * the stored colors into swatches and hex labels.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.home

import android.content.Context
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Vibrator
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.GridLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.lifecycleScope

import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import com.eltarex.wallpaper.dotswallapaper.ui.custom.ColorPickerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.button.MaterialButton
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.slider.Slider
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText

import app.ui.callbacks.ClickActionListener
import app.ui.callbacks.EditorMenuListener
import app.ui.callbacks.EditorSliderListener
import app.ui.callbacks.EditorToggleListener
import callbacks.MilestoneChipClickListener
import app.ui.callbacks.PreviewLoader
import app.ui.callbacks.ShowTextToggleListener
import app.ui.callbacks.SwitchedTextWatcher
import app.ui.callbacks.TabVisibilityListener
import app.ui.callbacks.TextPositionListener

import app.core.CallbackAdapter

import app.storage.SettingsStore

import java.time.format.DateTimeFormatter

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the view references, the preview bitmap, the running render job and the baseline settings
 * snapshot shared by the methods below and by the listeners that receive this instance.
 */
class EditorActivity : AppCompatActivity() {

    /**
     * Every lateinit view below is assigned in onCreate, and reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var wallpaperPreview: ImageView
    lateinit var remainingDaysSwitch: MaterialSwitch
    lateinit var completionSwitch: MaterialSwitch
    lateinit var dotScaleSlider: Slider
    lateinit var gridColumnsSlider: Slider
    lateinit var gridScaleSlider: Slider
    lateinit var gradientSwitch: MaterialSwitch
    lateinit var bgColorButton: LinearLayout
    lateinit var gradientColor2Button: LinearLayout
    lateinit var activeColorButton: LinearLayout
    lateinit var inactiveColorButton: LinearLayout
    lateinit var gradientColor2Container: LinearLayout
    lateinit var setWallpaperButton: MaterialButton
    lateinit var revertButton: MaterialButton

    lateinit var previewBgColor: View
    lateinit var previewGradientColor2: View
    lateinit var previewActiveColor: View
    lateinit var previewInactiveColor: View
    lateinit var bgColorHexText: TextView
    lateinit var gradientColor2HexText: TextView
    lateinit var activeColorHexText: TextView
    lateinit var inactiveColorHexText: TextView

    /**
     * Recycled and cleared in onDestroy.
     */
    var previewBitmap: Bitmap? = null
    /**
     * Handle to the latest preview coroutine, which updateApplyButton cancels before launching a
     * replacement.
     */
    var renderJob: Job? = null

    /**
     * Snapshot of the stored settings, taken once in onCreate after the startup corrections.
     * resolveRequiredPlan compares its milestones with the current ones.
     */
    lateinit var initialConfig: ThemeConfig
    /**
     * Settings store opened in onCreate with the argument 7. It supplies the initial control
     * values, colors and milestones, and it is written when a milestone chip is closed.
     */
    lateinit var prefs: SettingsStore

    /**
     * Rebuilds a ThemeConfig from a fresh SettingsStore and returns "premium" or "normal". Dot
     * scale, text flags and text position are read straight from SharedPreferences with the same
     * defaults as onCreate. Only useGradient, dotShape and milestones affect the result. For
     * example, gradient off with shape "square" gives "normal", and gradient off with shape "star"
     * gives "premium". A milestone list that differs from initialConfig gives "premium" whatever
     * the rest is.
     */
    fun resolveRequiredPlan(): String {
        val store = SettingsStore(applicationContext, 7)
        val sharedPrefs = store.preferences as SharedPreferences
        val currentConfig = ThemeConfig(
            useGradient = store.useGradient,
            gradientColors = store.gradientColors,
            backgroundColor = store.backgroundColor,
            activeDotColor = store.activeDotColor,
            inactiveDotColor = store.inactiveDotColor,
            customText = store.customText,
            periodType = store.periodType,
            gridColumns = store.gridColumns,
            gridScale = store.gridScale,
            dotScale = sharedPrefs.getFloat("dot_scale", 0.9f),
            showRemaining = sharedPrefs.getBoolean("show_remaining", true),
            showCompletion = sharedPrefs.getBoolean("show_completion", true),
            textPosition = sharedPrefs.getString("text_position", "bottom") ?: "bottom",
            milestones = store.milestones,
            dotShape = store.dotShape
        )

        var required = "normal" // default

        // The gradient, or any shape other than circle or square, raises the requirement.
        if (currentConfig.useGradient || currentConfig.dotShape !in listOf("circle", "square")) required = "premium"

        // Milestone changes require premium once the list deviates from the initial snapshot
        if (currentConfig.milestones != initialConfig.milestones) {
            return "premium"
        }

        return required
    }

    /**
     * Called with 0 from onCreate and after a milestone is removed, and delay is passed to
     * PreviewLoader unchanged. The plan is recomputed on each call, so the label and the revert
     * button follow the latest stored settings.
     */
    fun updateApplyButton(delay: Long) {
        val requiredPlan = resolveRequiredPlan()
        val isPremium = UserPlanManager.isPremium(this)

        // Premium users never see the upgrade label. Non-premium users see it only while the
        // settings need premium.
        val lackingPremium = !isPremium && requiredPlan == "premium"

        if (lackingPremium) {
            setWallpaperButton.text = "Upgrade to Premium"
        } else {
            setWallpaperButton.text = "Apply Wallpaper"
        }

        // The revert button is shown exactly when the upgrade label is.
        revertButton.visibility = if (lackingPremium) View.VISIBLE else View.GONE

        // Trigger preview loader
        renderJob?.cancel()
        // Cancelling first means a burst of calls leaves one newly launched loader rather than
        // several overlapping ones. Cancellation is cooperative, so it takes effect at the
        // loader's suspension points.
        renderJob = lifecycleScope.launch(Dispatchers.Main, block = PreviewLoader(delay, this))
    }

// Converts dp to pixels using the display density
fun dpToPx(dp: Int): Int {
    // Truncates toward zero, so 3 dp at density 1.5 gives 4.5 and becomes 4 px, while 48 dp at
    // density 2.0 gives 96 px.
    return (dp * resources.displayMetrics.density).toInt()
}

/**
 * Builds a new bottom sheet on each call, with a preset grid and a custom picker. It keeps the
 * picker, hex field and live preview in step. onColorSelected is handed only to the apply button's
 * ClickActionListener.
 */
fun showColorPicker(title: String, initialColor: Int, onColorSelected: (Int) -> Unit) {
    val bottomSheetDialog = BottomSheetDialog(this)
    val view = LayoutInflater.from(this).inflate(R.layout.bottom_sheet_color_picker, null)
    bottomSheetDialog.setContentView(view)

    // Set transparent background on bottom sheet
    try {
        // The sheet container is found by the Material id so its default background can be
        // replaced. Any failure is only printed, and the sheet still shows.
        val window = bottomSheetDialog.window
        if (window != null) {
            val bottomSheet = window.findViewById<View>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.background = ColorDrawable(Color.TRANSPARENT)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }

    view.findViewById<TextView>(R.id.tvPickerTitle).text = title
    val gridColors = view.findViewById<GridLayout>(R.id.gridColors)
    val customCard = view.findViewById<View>(R.id.cardCustomPicker)
    val customView = view.findViewById<ColorPickerView>(R.id.colorPickerView)
    val modeToggle = view.findViewById<com.google.android.material.button.MaterialButtonToggleGroup>(R.id.toggleColorMode)
    val hexInput = view.findViewById<TextInputEditText>(R.id.etHexInput)
    val applyBtn = view.findViewById<MaterialButton>(R.id.btnApplyColor)
    val previewView = view.findViewById<View>(R.id.viewLivePreview)

    // The sheet always opens in presets mode, which matches the visibility set just below,
    // whatever the initial color.
    modeToggle.check(R.id.btnModePresets)

    // Init custom view states
    gridColors.visibility = View.VISIBLE
    customCard.visibility = View.GONE

    customView.color = initialColor
    // Written before the text watcher is attached, so it does not trigger the watcher. The mask
    // drops alpha, so 0x80123456 is shown as #123456.
    hexInput.setText(String.format("#%06X", (0xFFFFFF and initialColor)))
    previewView.setBackgroundColor(initialColor)

    // Toggle logic
    modeToggle.addOnButtonCheckedListener { _, checkedId, isChecked ->
        if (isChecked) {
            // Only the newly checked button is acted on. The unchecked event that comes with each
            // switch is ignored.
            if (checkedId == R.id.btnModePresets) {
                gridColors.visibility = View.VISIBLE
                customCard.visibility = View.GONE
            } else if (checkedId == R.id.btnModeCustom) {
                gridColors.visibility = View.GONE
                customCard.visibility = View.VISIBLE
            }
        }
    }

    // Set while the picker writes the hex field, so the watcher does not echo it back
    var isUpdatingFromPicker = false

    // Sync picker changes to the hex input and preview
    customView.setOnColorChangedListener { color ->
        isUpdatingFromPicker = true
        // setText runs the watcher synchronously. The flag makes the watcher return early, so it
        // does not set the picker back to the color the picker just reported.
        hexInput.setText(String.format("#%06X", (0xFFFFFF and color)))
        isUpdatingFromPicker = false
        previewView.setBackgroundColor(color)
    }

    // Type Hex manually
    hexInput.addTextChangedListener(object : android.text.TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        override fun afterTextChanged(s: android.text.Editable?) {
            if (isUpdatingFromPicker) return
            val text = s?.toString()?.trim() ?: return
            // Only a complete #RRGGBB entry is parsed. "#1A2B3C" updates the picker and preview,
            // while "#1A2B3" or "1A2B3C" are ignored until the entry is complete. Characters that
            // are not hex make parseColor throw, and the exception is swallowed.
            if (text.length == 7 && text.startsWith("#")) {
                try {
                    val color = Color.parseColor(text)
                    customView.color = color
                    previewView.setBackgroundColor(color)
                } catch (e: Exception) {
                    // Ignore parsing errors while typing
                }
            }
        }
    })

    // Sixteen opaque presets, each shown as a tinted circle in the grid.
    val presetColors = listOf(
        Color.BLACK, Color.WHITE, 0xFF1C1C1E.toInt(), 0xFF2C2C2E.toInt(), 0xFFFF3B30.toInt(), 0xFFFF9500.toInt(), 0xFFFFCC00.toInt(),
        0xFF34C759.toInt(), 0xFF00C7BE.toInt(), 0xFF30B0C7.toInt(), 0xFF32ADE6.toInt(), 0xFF007AFF.toInt(), 0xFF5856D6.toInt(), 0xFFAF52DE.toInt(),
        0xFFFF2D55.toInt(), 0xFFA2845E.toInt()
    )

    for (color in presetColors) {
        val colorView = View(this)
        val params = GridLayout.LayoutParams().apply {
            // Each swatch is 48 dp square with a 4 dp margin on every side, converted with dpToPx.
            width = dpToPx(48)
            height = dpToPx(48)
            setMargins(dpToPx(4), dpToPx(4), dpToPx(4), dpToPx(4))
        }
        colorView.layoutParams = params
        colorView.background = ContextCompat.getDrawable(colorView.context, R.drawable.shape_circle_black)
        // The one circle drawable is recolored through its tint instead of building a drawable for
        // each color.
        colorView.backgroundTintList = ColorStateList.valueOf(color)
        colorView.setOnClickListener {
            // This setText is not flagged, so the watcher also parses the new value and updates
            // the picker and preview before the next two lines set them again.
            hexInput.setText(String.format("#%06X", (0xFFFFFF and color)))
            customView.color = color
            previewView.setBackgroundColor(color)
            triggerHaptic()
        }
        gridColors.addView(colorView)
    }

    // The apply button is the only place onColorSelected and the dialog are passed on.
    applyBtn.setOnClickListener(ClickActionListener(hexInput, onColorSelected, bottomSheetDialog, 2))

    bottomSheetDialog.show()
}

    /**
     * Copies each stored color into its swatch tint and hex label, with alpha masked off in the
     * label. gradientColors is a comma-separated list, and only its second entry is shown: it is
     * parsed for the swatch and displayed as stored. With "#000000,#FFFFFF" the swatch becomes
     * #FFFFFF. With a single entry, the gradient swatch and label keep whatever they already
     * showed.
     */
    fun refreshColorPreviews() {
        previewBgColor.backgroundTintList = ColorStateList.valueOf(prefs.backgroundColor)
        bgColorHexText.text = String.format("#%06X", prefs.backgroundColor and 0xFFFFFF)

        previewActiveColor.backgroundTintList = ColorStateList.valueOf(prefs.activeDotColor)
        activeColorHexText.text = String.format("#%06X", prefs.activeDotColor and 0xFFFFFF)

        previewInactiveColor.backgroundTintList = ColorStateList.valueOf(prefs.inactiveDotColor)
        inactiveColorHexText.text = String.format("#%06X", prefs.inactiveDotColor and 0xFFFFFF)

        val parts = prefs.gradientColors.split(",")
        if (parts.size > 1) {
            // The entry must be a string that Color.parseColor accepts, such as #RRGGBB, or this
            // call throws.
            val endColor = Color.parseColor(parts[1])
            previewGradientColor2.backgroundTintList = ColorStateList.valueOf(endColor)
            gradientColor2HexText.text = parts[1]
        }
    }

    /**
     * Order matters here. Stored values are corrected before the initialConfig snapshot, so the
     * baseline already holds the corrected values. Each control also gets its stored value before
     * its listener is attached, so that assignment is not reported as a user edit.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)

        val header = findViewById<ConstraintLayout>(R.id.header)
        val bottomPanel = findViewById<ConstraintLayout>(R.id.bottomPanel)
        val rootView = findViewById<View>(android.R.id.content)

        // Pads the header by the top system-bar inset and the bottom panel by the bottom inset.
        // The insets are returned unconsumed, so other views still receive them.
        val insetsPadding = OnApplyWindowInsetsListener { _, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            header.updatePadding(top = systemBars.top)
            bottomPanel.updatePadding(bottom = systemBars.bottom)
            insets
        }
        ViewCompat.setOnApplyWindowInsetsListener(rootView, insetsPadding)

        prefs = SettingsStore(this, 7)

        // A stored dot scale above 0.99 is written back as 0.9: 1.0 becomes 0.9, while 0.95 is
        // kept.
        if (prefs.sharedPreferences.getFloat("dot_scale", 0.9f) > 0.99f) {
            // apply updates the in-memory preferences at once, so the reads further down already
            // see the corrected value.
            prefs.sharedPreferences.edit().putFloat("dot_scale", 0.9f).apply()
        }
        // The open range from 0.69 to 0.71 catches a float stored near 0.70 that an exact
        // comparison could miss.
        if (prefs.gridScale > 0.69f && prefs.gridScale < 0.71f) { // Corrects previously saved 0.70 value
             prefs.sharedPreferences.edit().putFloat("grid_scale", 0.80f).apply()
        }
        if (prefs.gridColumns == 13) { // Corrects previously saved 13 columns to 17
             prefs.sharedPreferences.edit().putInt("grid_columns", 17).apply()
        }
        // Always reset the dot shape to circle
        prefs.dotShape = "circle"

        // Binds the lateinit view fields and the back, tab, apply and revert handlers on API 26
        // and above.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            wallpaperPreview = findViewById(R.id.ivWallpaperPreview)
            remainingDaysSwitch = findViewById(R.id.switchRemainingDays)
            completionSwitch = findViewById(R.id.switchCompletion)
            dotScaleSlider = findViewById(R.id.sliderDotScale)
            gridColumnsSlider = findViewById(R.id.sliderGridColumns)
            gridScaleSlider = findViewById(R.id.sliderGridScale)
            gradientSwitch = findViewById(R.id.switchGradient)
            bgColorButton = findViewById(R.id.btnPickBgColor)
            gradientColor2Button = findViewById(R.id.btnPickGradientColor2)
            activeColorButton = findViewById(R.id.btnPickActiveColor)
            inactiveColorButton = findViewById(R.id.btnPickInactiveColor)
            gradientColor2Container = findViewById(R.id.containerGradientColor2)
            previewBgColor = findViewById(R.id.previewBgColor)
            previewGradientColor2 = findViewById(R.id.previewGradientColor2)
            previewActiveColor = findViewById(R.id.previewActiveColor)
            previewInactiveColor = findViewById(R.id.previewInactiveColor)
            bgColorHexText = findViewById(R.id.tvBgColorHex)
            gradientColor2HexText = findViewById(R.id.tvGradientColor2Hex)
            activeColorHexText = findViewById(R.id.tvActiveColorHex)
            inactiveColorHexText = findViewById(R.id.tvInactiveColorHex)

            findViewById<ImageView>(R.id.btnBack).setOnClickListener { finish() }

            val tabLayout = findViewById<TabLayout>(R.id.tabLayout)
            val sectionDots = findViewById<View>(R.id.sectionDots)
            val sectionShapes = findViewById<View>(R.id.sectionShapes)
            val sectionStyle = findViewById<View>(R.id.sectionStyle)
            val sectionText = findViewById<View>(R.id.sectionText)
            val sectionMarkers = findViewById<View>(R.id.sectionMarkers)

            // TabVisibilityListener is given all five section views.
            tabLayout.addOnTabSelectedListener(TabVisibilityListener(sectionDots, sectionShapes, sectionStyle, sectionText, sectionMarkers))

            revertButton = findViewById(R.id.btnRevert)
            setWallpaperButton = findViewById(R.id.btnSetWallpaper)

            // The apply and revert buttons share EditorMenuListener and differ only in the
            // selector number passed with the activity.
            setWallpaperButton.setOnClickListener(EditorMenuListener(this, 6))

            revertButton.setOnClickListener(EditorMenuListener(this, 7))
        }

        // The baseline is read after the startup writes above, so it already holds the corrected
        // dot scale, grid values and the circle shape. Its fields are read the same way as in
        // resolveRequiredPlan.
        val currentPrefs = SettingsStore(applicationContext, 7)
        val currentSharedPrefs = currentPrefs.preferences as SharedPreferences
        initialConfig = ThemeConfig(
            useGradient = currentPrefs.useGradient,
            gradientColors = currentPrefs.gradientColors,
            backgroundColor = currentPrefs.backgroundColor,
            activeDotColor = currentPrefs.activeDotColor,
            inactiveDotColor = currentPrefs.inactiveDotColor,
            customText = currentPrefs.customText,
            periodType = currentPrefs.periodType,
            gridColumns = currentPrefs.gridColumns,
            gridScale = currentPrefs.gridScale,
            dotScale = currentSharedPrefs.getFloat("dot_scale", 0.9f),
            showRemaining = currentSharedPrefs.getBoolean("show_remaining", true),
            showCompletion = currentSharedPrefs.getBoolean("show_completion", true),
            textPosition = currentSharedPrefs.getString("text_position", "bottom") ?: "bottom",
            milestones = currentPrefs.milestones,
            dotShape = currentPrefs.dotShape
        )

        remainingDaysSwitch.isChecked = prefs.sharedPreferences.getBoolean("show_remaining", true)
        completionSwitch.isChecked = prefs.sharedPreferences.getBoolean("show_completion", true)
        dotScaleSlider.value = prefs.sharedPreferences.getFloat("dot_scale", 0.9f)

        // Text position radio group
        val textPositionGroup = findViewById<android.widget.RadioGroup>(R.id.radioGroupTextPosition)
        val rTop = findViewById<android.widget.RadioButton>(R.id.radioTextTop)
        val rBottom = findViewById<android.widget.RadioButton>(R.id.radioTextBottom)
        
        val savedPos = prefs.sharedPreferences.getString("text_position", "bottom") ?: "bottom"
        // A stored value other than top or bottom leaves both radio buttons unchecked.
        if (savedPos == "top") {
            rTop.isChecked = true
        } else if (savedPos == "bottom") {
            rBottom.isChecked = true
        }
        
        // Attached after the saved position is checked, so restoring it is not reported.
        textPositionGroup.setOnCheckedChangeListener(TextPositionListener(this))
 
        // Configure Custom Text Switch & Input
        val swToggleCustomText = findViewById<MaterialSwitch>(R.id.switchCustomText)
        val inputLayout = findViewById<View>(R.id.layoutCustomTextInput)
        val editTextCustom = findViewById<TextInputEditText>(R.id.etCustomText)
        
        // An empty stored text means the feature is off, so the switch is unchecked and the input
        // hidden. Otherwise the input is shown and filled with the stored text.
        if (prefs.customText.isEmpty()) {
            swToggleCustomText.isChecked = false
            inputLayout.visibility = View.GONE
        } else {
            swToggleCustomText.isChecked = true
            inputLayout.visibility = View.VISIBLE
            // Set before SwitchedTextWatcher is attached below, so filling the field does not
            // trigger it.
            editTextCustom.setText(prefs.customText)
        }
        
        swToggleCustomText.setOnCheckedChangeListener(ShowTextToggleListener(inputLayout, this, editTextCustom))
        
        editTextCustom.addTextChangedListener(SwitchedTextWatcher(swToggleCustomText, this))

        // Listeners are attached only now, after the two switches and the dot scale slider
        // received their stored values above, so those assignments are not reported.
        remainingDaysSwitch.setOnCheckedChangeListener(EditorToggleListener(this, 1))
        completionSwitch.setOnCheckedChangeListener(EditorToggleListener(this, 2))
        dotScaleSlider.addOnChangeListener(EditorSliderListener(this, 2))

        // Columns are stored as an Int and the slider holds a Float, so 17 becomes 17.0.
        gridColumnsSlider.value = prefs.gridColumns.toFloat()
        gridColumnsSlider.addOnChangeListener(EditorSliderListener(this, 0))

        gridScaleSlider.value = prefs.gridScale
        gridScaleSlider.addOnChangeListener(EditorSliderListener(this, 1))

        val chipGroupPeriod = findViewById<ChipGroup>(R.id.chipGroupPeriod)
        // An unknown or missing period type falls back to the year chip.
        val chipId = when (prefs.periodType) {
            "month" -> R.id.chipMonth
            "quarter" -> R.id.chipQuarter
            "half_year" -> R.id.chipHalfYear
            else -> R.id.chipYear
        }
        // As with the sliders, the chip is checked before its CallbackAdapter is attached.
        chipGroupPeriod.check(chipId)
        chipGroupPeriod.setOnCheckedStateChangeListener(CallbackAdapter(this, 26))

        setupShapeButtons()

        // For premium users, the first ImageView with a drawable beside the gradient switch is
        // hidden. If none is found, nothing changes.
        if (UserPlanManager.isPremium(this)) {
            val lockIcon = (gradientSwitch.parent as? ViewGroup)?.let { parent ->
                (0 until parent.childCount).map { parent.getChildAt(it) }.firstOrNull { child ->
                    child is ImageView && child.drawable != null
                }
            } as? ImageView
            lockIcon?.visibility = View.GONE
        }
        // The switch state and the second-color row both follow the stored gradient flag before
        // the toggle listener is attached.
        gradientSwitch.isChecked = prefs.useGradient
        setGradientVisibility(prefs.useGradient)
        gradientSwitch.setOnCheckedChangeListener(EditorToggleListener(this, 0))

        refreshColorPreviews()

        // The four color rows share EditorMenuListener and are told apart by selector numbers 1 to
        // 4. The add-milestone button below uses 0.
        bgColorButton.setOnClickListener(EditorMenuListener(this, 1))
        activeColorButton.setOnClickListener(EditorMenuListener(this, 2))
        inactiveColorButton.setOnClickListener(EditorMenuListener(this, 3))
        gradientColor2Button.setOnClickListener(EditorMenuListener(this, 4))

        if (UserPlanManager.isPremium(this)) {
            // The lock is expected as the second child of the first ViewGroup under the add
            // button's parent. Any other layout leaves it visible.
            val lockIcon = (findViewById<MaterialButton>(R.id.btnAddMilestone).parent as? ViewGroup)?.let { parent ->
                (parent.getChildAt(0) as? ViewGroup)?.let { child ->
                    if (child.childCount > 1) child.getChildAt(1) else null
                }
            } as? ImageView
            lockIcon?.visibility = View.GONE
        }

        findViewById<MaterialButton>(R.id.btnAddMilestone).setOnClickListener(EditorMenuListener(this, 0))
        refreshMilestones()
        // Runs last, once every view it touches is bound, to set the button label and start the
        // first preview with no delay.
        updateApplyButton(0L)
    }



    /**
     * The isRecycled check avoids recycling a second time, and clearing the field drops the
     * reference.
     */
    override fun onDestroy() {
        super.onDestroy()
        previewBitmap?.let {
            if (!it.isRecycled) {
                it.recycle()
            }
        }
        previewBitmap = null
    }

    /**
     * Shows the second gradient color row only while the gradient is on, and renames the first
     * color row to match.
     */
    fun setGradientVisibility(isVisible: Boolean) {
        gradientColor2Container.visibility = if (isVisible) View.VISIBLE else View.GONE
        val lblBgColor = findViewById<TextView>(R.id.lblBgColor)
        lblBgColor.text = if (isVisible) "Gradient Start Color" else "Background Color"
    }

    // The text position only matters while some text is drawn (remaining days, completion or the
    // custom text switch), so its radio buttons are enabled only then.
    fun refreshTextOptions() {
        val showsText = remainingDaysSwitch.isChecked || completionSwitch.isChecked || findViewById<MaterialSwitch>(R.id.switchCustomText).isChecked
        val group = findViewById<android.widget.RadioGroup>(R.id.radioGroupTextPosition)
        // Each radio child is enabled or disabled on its own, because disabling a ViewGroup does
        // not disable its children.
        for (i in 0 until group.childCount) group.getChildAt(i).isEnabled = showsText
    }

    /**
     * Rebuilds the chip group from scratch on each call, with one chip per stored milestone in
     * ascending date order.
     */
    fun refreshMilestones() {
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroupMilestones)
        chipGroup.removeAllViews()

        val milestones = prefs.milestones

        // "MMM dd" gives the short month name in the default locale and a two-digit day, such as
        // Mar 05 in English.
        val formatter = DateTimeFormatter.ofPattern("MMM dd")
        for (milestone in milestones.sortedBy { it.date }) {
            val chip = Chip(this).apply {
                text = "${milestone.emoji} ${milestone.date.format(formatter)}"
                isCloseIconVisible = true
                setOnCloseIconClickListener {
                    // Removes the first milestone equal to this one and saves the shorter list. It
                    // then rebuilds the chips and re-evaluates the plan, because a list that now
                    // differs from initialConfig needs premium.
                    prefs.milestones = prefs.milestones - milestone
                    refreshMilestones()
                    updateApplyButton(0L)
                }
                setOnClickListener(MilestoneChipClickListener())
            }
            chipGroup.addView(chip)
        }
    }

    /**
     * Plays a short click. On API 31 and above it plays the predefined click effect through
     * VibratorManager, and below that a 30 ms vibration. Any exception is caught and ignored.
     */
    fun triggerHaptic() {
        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
                val vibratorManager = getSystemService(Context.VIBRATOR_MANAGER_SERVICE) as android.os.VibratorManager
                val vibrator = vibratorManager.defaultVibrator
                vibrator.vibrate(android.os.VibrationEffect.createPredefined(android.os.VibrationEffect.EFFECT_CLICK))
            } else {
                @Suppress("DEPRECATION")
                val vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
                vibrator.vibrate(30)
            }
        } catch (e: Exception) { /* ignore */ }
    }

    /**
     * Maps eight shape buttons to their stored shape names and, for premium users, hides the lock
     * overlays on the six shapes other than circle and square. It then marks the stored shape as
     * selected and gives each button a ClickActionListener carrying its name and the full mapping.
     */
    fun setupShapeButtons() {
        val shapeMappings = mapOf(
            R.id.btnShapeCircle to "circle",
            R.id.btnShapeSquare to "square",
            R.id.btnShapeRoundedSquare to "rounded_square",
            R.id.btnShapeTriangle to "triangle",
            R.id.btnShapeStar to "star",
            R.id.btnShapeHeart to "heart",
            R.id.btnShapeDiamond to "diamond",
            R.id.btnShapeHexagon to "hexagon"
        )

        val isPremium = UserPlanManager.isPremium(this)

        if (isPremium) {
            // Premium users already have all shapes unlocked - hide all lock overlays
            val premiumShapeIds = listOf(
                R.id.btnShapeRoundedSquare, R.id.btnShapeTriangle, R.id.btnShapeStar,
                R.id.btnShapeHeart, R.id.btnShapeDiamond, R.id.btnShapeHexagon
            )
            premiumShapeIds.forEach { id ->
                (findViewById<LinearLayout>(id).parent as? ViewGroup)?.let { parent ->
                    if (parent.childCount > 1) {
                        // The overlay is taken to be the parent's second child. A parent with one
                        // child, or a child there that is not an ImageView, is left alone.
                        val lockOverlay = parent.getChildAt(1) as? ImageView
                        lockOverlay?.visibility = View.GONE
                    }
                }
            }
        }

        // Update initial selection visual state
        updateShapeSelection(shapeMappings, this, prefs.dotShape)

        shapeMappings.forEach { (viewId, shapeName) ->
            findViewById<View>(viewId).setOnClickListener(
                ClickActionListener(this, shapeName, shapeMappings, 0)
            )
        }
    }

    companion object {
        const val defaultZero = 0

        @JvmStatic
        fun updateShapeSelection(mappings: Map<Int, String>, activity: EditorActivity, currentShape: String) {
            for ((viewId, shapeName) in mappings) {
                val container = activity.findViewById<LinearLayout>(viewId)
                val isSelected = shapeName == currentShape
                val imageView = container.getChildAt(0) as ImageView
                val textView = container.getChildAt(1) as TextView

                if (isSelected) {
                    container.setBackgroundResource(R.drawable.bg_button_premium)
                    container.backgroundTintList = ColorStateList.valueOf(activity.getColor(R.color.primary))
                    imageView.imageTintList = ColorStateList.valueOf(Color.WHITE)
                    textView.setTextColor(Color.WHITE)
                } else {
                    container.setBackgroundResource(R.drawable.bg_shape_item_unselected)
                    // The tint is cleared because the same container may still carry the primary
                    // tint from when it was selected.
                    container.backgroundTintList = null
                    val textColorSecondary = Color.parseColor("#99000000")
                    imageView.imageTintList = ColorStateList.valueOf(textColorSecondary)
                    textView.setTextColor(textColorSecondary)
                }
            }
        }
    }
}
