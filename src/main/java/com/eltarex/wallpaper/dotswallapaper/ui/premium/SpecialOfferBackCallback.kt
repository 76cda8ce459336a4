package com.eltarex.wallpaper.dotswallapaper.ui.premium

import androidx.activity.OnBackPressedCallback

/**
 * The premium screen's Back: the first press shows the special offer dialog; after that the
 * callback stands aside and Back closes the screen.
 */
class SpecialOfferBackCallback(private val activity: PremiumActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        isEnabled = false
        activity.showSpecialOfferDialog()
    }
}
