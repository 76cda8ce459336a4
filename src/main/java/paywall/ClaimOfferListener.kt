package paywall

import android.app.Dialog
import android.view.View
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity

/** The special offer's claim: closes the dialog and opens checkout for the yearly plan at [price]. */
class ClaimOfferListener(
    private val dialog: Dialog,
    private val activity: PremiumActivity,
    private val price: Double
) : View.OnClickListener {
    override fun onClick(v: View?) {
        dialog.dismiss()
        // The offer price is taken off the yearly plan: select it as its card does, so the screen shows what Continue charges.
        activity.layoutPremium.performClick()
        activity.startPayment(price, "Yearly Plan (Special Offer)")
    }
}
