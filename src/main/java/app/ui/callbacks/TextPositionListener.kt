/*
 * Stores the text position chosen in a radio group as "top" or "bottom", then refreshes the
 * editor's text options and apply button.
 */
package app.ui.callbacks

import android.widget.RadioGroup
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity

class TextPositionListener(private val editorActivity: EditorActivity) : RadioGroup.OnCheckedChangeListener {

    override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
        // Any id other than radioTextTop, including -1 from a cleared group, maps to "bottom".
        val position = if (checkedId == R.id.radioTextTop) "top" else "bottom"
        editorActivity.prefs.sharedPreferences.edit()
            .putString("text_position", position).apply()
        editorActivity.refreshTextOptions()
        editorActivity.updateApplyButton(0L)
    }
}
