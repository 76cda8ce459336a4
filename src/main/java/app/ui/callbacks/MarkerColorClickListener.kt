/*
 * Opens the editor's color picker titled "Marker Color", seeded with the color currently in the
 * shared ref. It passes a ResultHandler built over that same ref, swatch and label as the
 * callback.
 */
package app.ui.callbacks

import android.view.View
import android.widget.TextView
import com.eltarex.wallpaper.dotswallapaper.data.ResultHandler
import com.eltarex.wallpaper.dotswallapaper.ui.home.EditorActivity
import kotlin.jvm.internal.Ref

class MarkerColorClickListener(
    private val editorActivity: EditorActivity,
    private val markerColor: Ref.IntRef,
    private val colorSwatch: View,
    private val colorLabel: TextView
) : View.OnClickListener {

    override fun onClick(view: View?) {
        val currentColor = markerColor.element
        val onColorPicked = ResultHandler(markerColor, colorSwatch, colorLabel, 1)
        editorActivity.showColorPicker("Marker Color", currentColor, onColorPicked)
    }
}
