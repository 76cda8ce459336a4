/*
 * Holds the views of one wallpaper grid item, found once when the holder is created, plus the id
 * of the theme it currently shows.
 */
package app.ui.callbacks

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.eltarex.wallpaper.dotswallapaper.R

class WallpaperViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val previewImage: ImageView = view.findViewById(R.id.ivPreview)
    /**
     * applyButton is read from the btnPreview view.
     */
    val applyButton: ImageView = view.findViewById(R.id.btnPreview)
    val styleName: TextView = view.findViewById(R.id.tvStyleName)
    val premiumBadge: ImageView = view.findViewById(R.id.ivPremiumBadge)

    /**
     * setPreviewBitmap compares this with the theme id, so a recycled holder ignores a late bitmap
     * for the theme it showed before.
     */
    var boundThemeId: String? = null
}
