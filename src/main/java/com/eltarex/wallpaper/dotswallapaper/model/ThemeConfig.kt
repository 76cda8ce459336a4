/*
 * Immutable bundle of display settings where every field has a default, so ThemeConfig() alone
 * builds a complete configuration.
 */
package com.eltarex.wallpaper.dotswallapaper.model

/**
 * Color defaults are written as Long hex literals and converted with toInt, because values like
 * 0xFF000000 exceed Int.MAX_VALUE and wrap to negative Ints.
 */
data class ThemeConfig(
    val useGradient: Boolean = false,
    val gradientColors: String = "",
    val backgroundColor: Int = 0xFF000000.toInt(),
    val activeDotColor: Int = 0xFFFFFFFF.toInt(),
    val inactiveDotColor: Int = 0x26FFFFFF.toInt(),
    val customText: String = "",
    val periodType: String = "year",
    val gridColumns: Int = 13,
    val gridScale: Float = 0.7f,
    val dotScale: Float = 1.0f,
    val showRemaining: Boolean = true,
    val showCompletion: Boolean = true,
    val textPosition: String = "bottom",
    val milestones: List<Milestone> = emptyList(),
    val dotShape: String = "circle"
)
