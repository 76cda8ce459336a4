/*
 * Plain value holder for a theme's id, name and category.
 */
package app.wallpaper

data class ThemeInfo(val id: String, val name: String, val category: String)
