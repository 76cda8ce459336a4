/*
 * Turns the custom text option on or off: the input container is shown or hidden, prefs.customText
 * follows the switch, and the editor then refreshes its text options and apply button.
 */
package app.ui.callbacks

import android.view.View
import android.widget.CompoundButton
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.android.material.textfield.TextInputEditText

class ShowTextToggleListener(
    private val customTextContainer: View,
    private val editorActivity: EditorActivity,
    private val customTextInput: TextInputEditText
) : CompoundButton.OnCheckedChangeListener {

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        customTextContainer.visibility = if (isChecked) View.VISIBLE else View.GONE
        if (isChecked) {
            editorActivity.prefs.customText = customTextInput.text.toString()
        } else {
            // Only the pref is cleared. The field keeps its text, which is copied back when the
            // switch turns on again.
            editorActivity.prefs.customText = ""
        }
        editorActivity.refreshTextOptions()
        editorActivity.updateApplyButton(0L)
    }
}
