package app.ui.callbacks

import android.view.KeyEvent
import android.widget.CompoundButton
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.android.material.chip.Chip

// 1. Gradient check
// 2. Remaining check
// 3. Completion check
// Any other mode forwards to the chip's own listener
class EditorToggleListener(private val target: KeyEvent.Callback, private val mode: Int) : CompoundButton.OnCheckedChangeListener {

    /**
     * Each branch saves the flag before refreshing, so the preview redrawn at once with delay 0
     * reads the new value.
     */
    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        when (mode) {
            0 -> {
                // Modes 0 to 2 need an EditorActivity target; any other target type throws
                // ClassCastException here.
                val editorActivity = target as EditorActivity
                editorActivity.prefs.sharedPreferences.edit()
                    .putBoolean("use_gradient", isChecked).apply()
                editorActivity.setGradientVisibility(isChecked)
                editorActivity.updateApplyButton(0L)
            }
            1 -> {
                val editorActivity = target as EditorActivity
                editorActivity.prefs.sharedPreferences.edit()
                    .putBoolean("show_remaining", isChecked).apply()
                editorActivity.refreshTextOptions()
                editorActivity.updateApplyButton(0L)
            }
            2 -> {
                val editorActivity = target as EditorActivity
                editorActivity.prefs.sharedPreferences.edit()
                    .putBoolean("show_completion", isChecked).apply()
                editorActivity.refreshTextOptions()
                editorActivity.updateApplyButton(0L)
            }
            // Chip's own checked-change forwarder (to its group's internal listener and then to the
            // listener set with setOnCheckedChangeListener) is a private lambda of the library.
            else -> Chip::class.java.getDeclaredMethod("lambda\$new\$0", CompoundButton::class.java, Boolean::class.javaPrimitiveType)
                .apply { isAccessible = true }.invoke(target as Chip, buttonView, isChecked)
        }
    }
}
