/*
 * Turns a theme id into its ThemeConfig through a fixed table. Four ids get a solid background
 * with active and inactive dot colours, and two get a gradient built from a comma-separated pair
 * of hex colours. Every other id gets ThemeConfig() exactly as constructed.
 */
package app.wallpaper

import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig

/** The bundled themes: shown when no remote list or cache is at hand, and previewed by id. */
object ThemePresets {
    /**
     * Each entry is an id, a display name and a category; every id here has its own branch in
     * configFor except classic_dark, which reaches the else.
     */
    val presets = listOf(
        ThemeInfo("classic_light", "Classic Light", "Colors"),
        ThemeInfo("classic_dark", "Classic Dark", "Dark"),
        ThemeInfo("ocean", "Ocean", "Colors"),
        ThemeInfo("forest", "Forest", "Colors"),
        ThemeInfo("sunset", "Sunset", "Gradient"),
        ThemeInfo("aurora", "Aurora", "Gradient"),
        ThemeInfo("midnight", "Midnight", "Dark")
    )

    /** An unknown id gets the default (classic dark) config. */
    @JvmStatic
    fun configFor(id: String): ThemeConfig = when (id) {
        "classic_light" -> ThemeConfig(backgroundColor = 0xFFFFFFFF.toInt(), activeDotColor = 0xFF000000.toInt(), inactiveDotColor = 0x26000000)
        "ocean" -> ThemeConfig(backgroundColor = 0xFF0B3D91.toInt(), activeDotColor = 0xFF7FDBFF.toInt(), inactiveDotColor = 0x337FDBFF)
        "forest" -> ThemeConfig(backgroundColor = 0xFF1B4332.toInt(), activeDotColor = 0xFF95D5B2.toInt(), inactiveDotColor = 0x3395D5B2)
        "sunset" -> ThemeConfig(useGradient = true, gradientColors = "#FF5F6D,#FFC371")
        "aurora" -> ThemeConfig(useGradient = true, gradientColors = "#4F46E5,#10B981")
        "midnight" -> ThemeConfig(backgroundColor = 0xFF0F172A.toInt(), activeDotColor = 0xFF818CF8.toInt(), inactiveDotColor = 0x26818CF8)
        else -> ThemeConfig()
    }

    /**
     * Gives the same result as configFor for every id, unknown ones included, since it only
     * delegates.
     */
    @JvmStatic
    fun byId(id: String): ThemeConfig = configFor(id)
}
