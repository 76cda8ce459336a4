/*
 * Holds one region's currency, symbol, and current and old prices for the pro and premium tiers,
 * with USD defaults.
 */
package com.eltarex.wallpaper.dotswallapaper.data

data class PricingData(
    val currency: String = "USD",
    val symbol: String = "$",
    val proPrice: Double = 4.99,
    val proOldPrice: Double = 19.99,
    val premiumPrice: Double = 9.99,
    val premiumOldPrice: Double = 49.99
)
