/*
 * Bundles several callback bodies into one function object, where the selector picks the body and
 * the three constructor values plus the call argument are cast to the types that body needs.
 * Selector 0 hands a version document to WallpaperRepository.onVersionSnapshot. Selectors 1 and 2
 * push a picked color into a preview view and a hex text. Any other selector launches applyThemes
 * on the main dispatcher. If the values passed in do not match the types a selector expects, the
 * casts throw ClassCastException when the handler is invoked, not when it is built.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import app.ui.callbacks.applyThemes
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.eltarex.wallpaper.dotswallapaper.ui.home.HomeActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.firestore.DocumentSnapshot
import com.google.firebase.firestore.FirebaseFirestore
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The meaning of first, second and third depends entirely on selector, so the creator must pass
 * them in the order the matching branch casts them.
 */
class ResultHandler(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val selector: Int
) : (Any?) -> Unit {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?) {
        // Each branch ends in Unit, so the when expression always yields Unit and matches the
        // function type's return.
        return when (selector) {
            0 -> {
                val context = first as Context
                val firestore = second as FirebaseFirestore
                val onResult = third as (List<WallpaperTheme>) -> Unit
                val document = arg as DocumentSnapshot
                WallpaperRepository.onVersionSnapshot(context, firestore, onResult, document)
            }
            1 -> {
                // A Ref.IntRef is a shared mutable box, so the code that built this handler can
                // read the last picked color from element after the callback runs.
                val selectedColor = first as Ref.IntRef
                val colorPreview = second as View
                val hexLabel = third as TextView
                val color = arg as Int
                selectedColor.element = color
                colorPreview.backgroundTintList = ColorStateList.valueOf(color)
                // Masking with 0xFFFFFF drops the alpha byte, so 0xFF336699 becomes 0x336699 and
                // is shown as "#336699", always six upper-case hex digits.
                hexLabel.text = String.format("#%06X", selectedColor.element and 0xFFFFFF)
                Unit
            }
            2 -> {
                val colorPreview = first as View
                // The flag is owned by the dialog code and is set while the user types a hex
                // value, so a color change does not overwrite their text.
                val editingHex = second as Ref.BooleanRef
                val dialogView = third as View
                val color = arg as Int
                colorPreview.setBackgroundColor(color)
                // Only mirror the color into the hex field when the user is not typing there
                if (!editingHex.element) {
                    val hexInput = dialogView.findViewById<TextInputEditText>(R.id.etHexInput)
                    // Focus gives a second guard: even if the flag is clear, a focused field is
                    // left alone so the cursor and partial input survive.
                    if (!hexInput.hasFocus()) {
                        hexInput.setText(String.format("#%06X", color and 0xFFFFFF))
                    }
                }
                Unit
            }
            else -> {
                val activity = first as HomeActivity
                val contentContainer = second as ShimmerFrameLayout
                val recycler = third as RecyclerView
                val wallpapers = arg as List<WallpaperTheme>
                // The launch is tied to the activity's lifecycle scope, so it is cancelled if the
                // activity is destroyed before it runs.
                activity.lifecycleScope.launch(Dispatchers.Main) {
                    applyThemes(activity, wallpapers, contentContainer, recycler)
                }
                Unit
            }
        }
    }
}
