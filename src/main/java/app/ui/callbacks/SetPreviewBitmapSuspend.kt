package app.ui.callbacks

import android.graphics.Bitmap
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme

/** Sets the bitmap only if the holder is still bound to the same theme. */
suspend fun setPreviewBitmap(holder: WallpaperViewHolder, theme: WallpaperTheme, bitmap: Bitmap) {
    // A recycled holder may now show a different theme, so a late bitmap for the old one is
    // dropped.
    if (holder.boundThemeId == theme.id) {
        holder.previewImage.setImageBitmap(bitmap)
    }
}
