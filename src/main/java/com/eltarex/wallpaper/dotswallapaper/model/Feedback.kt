/*
 * Feedback record whose timestamp defaults to the creation time in epoch milliseconds.
 */
package com.eltarex.wallpaper.dotswallapaper.model

data class Feedback(
    val message: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val appVersion: String = ""
)
