/*
 * Keeps a color swatch and a picker view in step with a hex field as the user types, parsing the
 * whole field after every edit.
 */
package app.ui.callbacks

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import com.eltarex.wallpaper.dotswallapaper.ui.custom.ColorPickerView
import com.google.android.material.textfield.TextInputEditText
import kotlin.jvm.internal.Ref

class HexColorWatcher(
    private val hexInput: TextInputEditText,
    private val colorSwatch: View,
    private val isUpdatingFromText: Ref.BooleanRef,
    private val colorPickerView: ColorPickerView
) : TextWatcher {

    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    override fun afterTextChanged(s: Editable?) {
        try {
            val color = Color.parseColor(hexInput.text.toString())
            colorSwatch.setBackgroundColor(color)
            // The shared flag is true only while the picker's color is being set from here, so
            // code that reads it can tell this change came from the text field.
            isUpdatingFromText.element = true
            colorPickerView.color = color
            isUpdatingFromText.element = false
        } catch (e: Exception) {
            // Incomplete or invalid hex input is ignored while typing
        }
    }
}
