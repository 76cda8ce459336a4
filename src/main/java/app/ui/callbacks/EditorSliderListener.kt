/*
 * Writes an editor slider's value to preferences while the user drags it, then calls
 * updateApplyButton(100L). The key depends on kind: grid_columns for 0, grid_scale for 1,
 * dot_scale for anything else. Values set from code, where fromUser is false, write nothing.
 */
package app.ui.callbacks

import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.android.material.slider.Slider

class EditorSliderListener(val activity: EditorActivity, val kind: Int) : Slider.OnChangeListener {
    override fun onValueChange(slider: Slider, value: Float, fromUser: Boolean) {
        when (kind) {
            0 -> {
                if (fromUser) {
                    // toInt truncates, so 7.9 stores 7 columns.
                    activity.prefs.sharedPreferences.edit().putInt("grid_columns", value.toInt()).apply()
                    activity.updateApplyButton(100L)
                }
            }

            1 -> {
                if (fromUser) {
                    activity.prefs.sharedPreferences.edit().putFloat("grid_scale", value).apply()
                    activity.updateApplyButton(100L)
                }
            }

            else -> {
                if (fromUser) {
                    activity.prefs.sharedPreferences.edit().putFloat("dot_scale", value).apply()
                    activity.updateApplyButton(100L)
                }
            }
        }
    }
}
