package androidx.fragment.app

import androidx.activity.OnBackPressedCallback
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity

/**
 * The premium screen's Back: the first press shows the special offer dialog; after that the
 * callback stands aside and Back closes the screen.
 */
class o0_2(private val activity: PremiumActivity) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        isEnabled = false
        activity.showSpecialOfferDialog()
    }
}
