package app.util

import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme

/** Home's tile clicks: triggerApply is true for the tile's preview button, false for the tile itself. */
interface ThemeClickListener {
    fun onThemeClick(theme: WallpaperTheme, triggerApply: Boolean = false)
}
