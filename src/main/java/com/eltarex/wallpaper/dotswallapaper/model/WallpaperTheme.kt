/*
 * Theme entry wrapping a ThemeConfig, with every field defaulted so a no-argument constructor
 * works.
 */
package com.eltarex.wallpaper.dotswallapaper.model

data class WallpaperTheme(
    val id: String = "",
    val displayName: String = "",
    val category: String = "",
    val isPremium: Boolean = false,
    val config: ThemeConfig = ThemeConfig()
)
