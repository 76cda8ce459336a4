/*
 * Receives a picked color and stores it for one of four editor color slots chosen by mode, then
 * refreshes the editor's color previews and apply button. Modes 0, 2 and any other mode write an
 * int straight into shared preferences, while mode 1 rewrites the gradient pair string.
 */
package app.ui.callbacks

import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity

// 1. Active dot color tap
// 2. Gradient color tap
// 3. Inactive dot color tap
// 4. Bg color tap
class ColorPickListener(private val editorActivity: EditorActivity, private val mode: Int) : (Int) -> Unit {

    override fun invoke(color: Int) {
        when (mode) {
            0 -> {
                editorActivity.prefs.sharedPreferences.edit()
                    .putInt("active_dot_color", color).apply()
                editorActivity.refreshColorPreviews()
                editorActivity.updateApplyButton(100L)
            }
            1 -> {
                // The picked color becomes the gradient's end, the start color is kept
                val startHex = String.format("#%06X", editorActivity.prefs.gradientStartColor and 0xFFFFFF)
                val endHex = String.format("#%06X", color and 0xFFFFFF)
                editorActivity.prefs.gradientColors = "$startHex,$endHex"
                editorActivity.refreshColorPreviews()
                editorActivity.updateApplyButton(100L)
            }
            2 -> {
                editorActivity.prefs.sharedPreferences.edit()
                    .putInt("inactive_dot_color", color).apply()
                editorActivity.refreshColorPreviews()
                editorActivity.updateApplyButton(100L)
            }
            else -> {
                editorActivity.prefs.sharedPreferences.edit()
                    .putInt("bg_color", color).apply()
                editorActivity.refreshColorPreviews()
                editorActivity.updateApplyButton(100L)
            }
        }
    }
}
