/*
 * Immutable value pairing a calendar date with a color and emoji.
 */
package com.eltarex.wallpaper.dotswallapaper.model

import java.time.LocalDate

data class Milestone(
    val date: LocalDate,
    val color: Int,
    val emoji: String
)
