/*
 * Copies the custom text field into prefs.customText after each edit, but only while the switch is
 * on. Edits made while it is off reach the pref when ShowTextToggleListener copies the field on.
 */
package app.ui.callbacks

import android.text.Editable
import android.text.TextWatcher
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import com.google.android.material.materialswitch.MaterialSwitch

class SwitchedTextWatcher(
    private val customTextSwitch: MaterialSwitch,
    private val editorActivity: EditorActivity
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        if (customTextSwitch.isChecked) {
            editorActivity.prefs.customText = s.toString()
            editorActivity.updateApplyButton(100L)
        }
    }
}
