/*
 * Shows two subscription plans priced from PricingManager above a snapping, zooming carousel of
 * header images with dot indicators, and takes payment for the chosen plan through Razorpay
 * Checkout. onCreate binds the views, sets up the carousel and calls refreshPlans, which writes
 * the prices, marks the selected card and rebuilds the header through setupHeader. The action
 * button calls startPayment, which stores the amount and currency and opens Checkout; the result
 * arrives in onPaymentSuccess or onPaymentError. planType, selectedAmount and currency are shared
 * between these steps, and vpHeader must be bound before setupHeader runs.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.premium

import android.app.Dialog
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.widget.NestedScrollView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.PagerSnapHelper

import app.core.CallbackAdapter
import app.ui.callbacks.UiCallbackLambda

import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.PricingManager
import com.eltarex.wallpaper.dotswallapaper.data.UserRepository
import com.google.android.material.button.MaterialButton
import com.google.firebase.auth.FirebaseAuth
import com.razorpay.Checkout
import com.razorpay.PaymentResultListener

import paywall.ClaimOfferListener
import paywall.HeaderAdapter

import org.json.JSONObject

import kotlin.math.abs

class PremiumActivity : AppCompatActivity(), PaymentResultListener {
    /**
     * Amount in major units from the last startPayment call, before conversion to smallest units;
     * onPaymentSuccess sends it to UserRepository, so it stays 0.0 until a checkout has started.
     */
    private var selectedAmount: Double = 0.0
    lateinit var btnAction: MaterialButton
    lateinit var layoutPro: View
    lateinit var layoutPremium: View

    lateinit var layoutIndicators: LinearLayout
    /**
     * Attached to vpHeader in onCreate, so a fling settles with one item snapped into place.
     */
    internal lateinit var snapHelper: PagerSnapHelper

    // Plan Data
    internal var planType = "premium"
    /**
     * Overwritten from the pricing data in startPayment and read only by onPaymentSuccess.
     */
    private var currency: String = "USD"
    val shortHeaderImages =
        listOf(R.drawable.img_premium_theme, R.drawable.img_premium_shape)

    /**
     * Carousel pages in order; refreshPlans passes this list to setupHeader, at index 0 for pro
     * and index 1 for premium.
     */
    val headerImages =
        listOf(
            R.drawable.img_premium_theme,
            R.drawable.img_premium_shape,
            R.drawable.img_premium_emoji,
            R.drawable.img_premium_gradient,
            R.drawable.img_premium_features
        )

    /**
     * One dot per carousel item, rebuilt by setupHeader; updateIndicators indexes into it, so its
     * size must match the list given to the adapter.
     */
    private val indicatorViews = ArrayList<ImageView>()
    /**
     * Main-looper handler that runs delayedScrollTask 500 ms after each onResume.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set to true each time setupHeader repositions the carousel.
     */
    internal var pendingScrollSync = true


    companion object {
        private const val ZERO_INDEX = 0

        /**
         * Whole amounts print with no decimals and others with two: 499.0 gives "499", 4.5 gives
         * "4.50", and 499.999 gives "500.00". String.format uses the default locale, so the
         * decimal separator can be a comma.
         */
        fun formatPrice(price: Double): String {
            return if (price % 1.0 == 0.0) {
                "${kotlin.math.round(price).toInt()}"
            } else {
                "%.2f".format(price)
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_premium)
        ViewCompat.setOnApplyWindowInsetsListener(
            findViewById(android.R.id.content),
            CallbackAdapter(this, 28)
        )

        // Preloaded here, well before startPayment opens Checkout.
        Checkout.preload(applicationContext)

        // 1. Bind Views
        vpHeader = findViewById(R.id.vpHeader)
        layoutIndicators = findViewById(R.id.layoutIndicators)
        btnAction = findViewById(R.id.btnAction)
        layoutPro = findViewById(R.id.cardPro)
        layoutPremium = findViewById(R.id.cardPremium)

        // Strike-through is ORed into the existing paint flags so flags already set stay on;
        // refreshPlans later changes only the text.
        findViewById<TextView>(R.id.tvOldPrice).apply {
            paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }
        findViewById<TextView>(R.id.tvOldPricePro).apply {
            paintFlags = paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        }

        findViewById<View>(R.id.btnClose).setOnClickListener { finish() }

        // 2. Setup Carousel

        snapHelper = PagerSnapHelper()
        // vpHeader is a lateinit declared at the end of the class, so it must be bound above
        // before this line reads it.
        snapHelper.attachToRecyclerView(vpHeader)
        vpHeader.layoutManager = CenterZoomLayoutManager(this)
        // Unclipped, so neighbours scaled, tilted and shifted by CenterZoomLayoutManager are not
        // cut off at the padding or the bounds.
        vpHeader.clipToPadding = false
        vpHeader.clipChildren = false

        // 3. Optimize Carousel
        vpHeader.setHasFixedSize(true)

        // This setup at index 2 is replaced before onCreate returns, when refreshPlans rebuilds
        // the header at index 1 for the default premium plan.
        setupHeader(2, headerImages)

        // 4. Button Listeners
        layoutPro.setOnClickListener {
            planType = "pro"
            refreshPlans()
        }

        layoutPremium.setOnClickListener {
            planType = "premium"
            refreshPlans()
        }

        btnAction.setOnClickListener {
            // Null arguments make startPayment use the selected plan's own price and description.
            startPayment(null, null)
        }

        val nsvContent = findViewById<NestedScrollView>(R.id.nsvContent)
        // Posted, so the scroll to the top runs after the current pass instead of before the
        // content has been laid out.
        nsvContent.post {
            nsvContent.scrollTo(0, 0)
        }
        vpHeader.addOnScrollListener(HeaderScrollListener(this))

        planType = "premium"
        refreshPlans()
        onBackPressedDispatcher.addCallback(this, SpecialOfferBackCallback(this))

    }

    /**
     * Sets a new HeaderAdapter on every call, so each plan switch rebuilds the carousel and its
     * dots from scratch. The position is applied twice: once directly, and again in a posted
     * runnable, which runs after the pending layout.
     */
    private fun setupHeader(position: Int, list: List<Int>) {
        vpHeader.setAdapter(
            HeaderAdapter(
                list
            )
        )
        val totalItems = list.size

        layoutIndicators.removeAllViews()
        indicatorViews.clear() // Clear cached views
        val dot = R.drawable.indicator_dot_inactive
        for (i in 0 until totalItems) {
            val indicator = ImageView(this).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Margins are in raw pixels, not dp.
                    setMargins(8, 0, 8, 0)
                }
                setImageResource(dot)
            }
            layoutIndicators.addView(indicator)
            indicatorViews.add(indicator) // Cache reference
        }
        // Dot 0 is lit first and then replaced by position below; a position outside the list
        // leaves dot 0 lit, because updateIndicators returns early.
        updateIndicators(ZERO_INDEX)

        pendingScrollSync = true
        vpHeader.scrollToPosition(position)
        updateIndicators(position)
        vpHeader.post {
            vpHeader.scrollToPosition(position)
            updateIndicators(position)
        }
    }


    /**
     * Highlights the indicator dot at [position] and dims the others.
     */
    internal fun updateIndicators(position: Int) {
        // Safety check to prevent crash
        if (position < 0 || position >= indicatorViews.size) return

        // Every dot is rewritten on each call, so only the dot at position ends with the active
        // drawable at full opacity; the rest get the inactive drawable at half alpha.
        repeat(indicatorViews.size) { i ->
            if (i == position) {
                indicatorViews[i].setImageResource(R.drawable.indicator_dot_active)
                indicatorViews[i].alpha = 1.0f
            } else {
                indicatorViews[i].setImageResource(R.drawable.indicator_dot_inactive)
                indicatorViews[i].alpha = 0.5f
            }
        }
    }

    // --- Dialog Logic ---
    internal fun showSpecialOfferDialog() {
        // A new dialog is built on every call and no reference to it is kept, so it closes only
        // through its own buttons or by being cancelled.
        val dialog = Dialog(this)
        dialog.setContentView(R.layout.dialog_special_offer)
        dialog.window?.setBackgroundDrawable(ColorDrawable(android.graphics.Color.TRANSPARENT))
        dialog.setCancelable(true)

        val pricing = PricingManager.getPricing(this)
        val originalPrice = pricing.premiumPrice
        // Twenty percent off the premium price: 999 becomes 799.2, shown as "799.20" by
        // formatPrice.
        val discountedPrice = originalPrice * 0.80

        val tvOld = dialog.findViewById<TextView>(R.id.tvOldPrice)
        val tvNew = dialog.findViewById<TextView>(R.id.tvNewPrice)

        tvOld.text = "${pricing.symbol}${formatPrice(originalPrice)}"
        tvOld.paintFlags = tvOld.paintFlags or android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
        tvNew.text = "${pricing.symbol}${formatPrice(discountedPrice)}"
        dialog.findViewById<View>(R.id.btnCloseDialog)
            .setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.tvNoThanks).setOnClickListener { dialog.dismiss() }
        dialog.findViewById<View>(R.id.btnClaimOffer)
            .setOnClickListener(ClaimOfferListener(dialog, this, discountedPrice))
        dialog.show()
    }

    internal fun startPayment(amountOverride: Double? = null, descOverride: String? = null) {
        val co = Checkout()
        co.setKeyID("rzp_live_YOUR_KEY_ID")
        co.setImage(R.drawable.app_logo)

        val pricing = PricingManager.getPricing(this)

        // Either override replaces the value from the selected plan; the amount is in major units
        // of pricing.currency.
        val rupeeAmount = amountOverride ?: if (planType == "pro") pricing.proPrice else pricing.premiumPrice

        val zeroDecimal = setOf("JPY", "KRW", "VND", "IDR",
            "CLP", "PYG", "UGX", "XOF", "XAF")
        val threeDecimal = setOf("KWD", "BHD", "OMR")


        // Amount is sent in the currency's smallest unit
        val multiplier = when (pricing.currency.uppercase()) {
            in zeroDecimal -> 1
            in threeDecimal -> 1000
            else -> 100
        }

        // Rounding before toInt prevents truncation: 0.29 × 100 is 28.999999999999996 as a double,
        // so toInt alone would send 28, while rounding sends 29. 3.5 KWD becomes 3500, and 500 JPY
        // stays 500.
        val finalAmount = Math.round(rupeeAmount * multiplier).toInt()

        // Stored before Checkout opens, because onPaymentSuccess runs later as a callback and
        // reads these fields.
        selectedAmount = rupeeAmount
        currency = pricing.currency

        try {
            val options = JSONObject()
            options.put("name", getString(R.string.app_name))

            val description = descOverride ?: if(planType == "pro") "6-Month Plan" else "Yearly Plan"
            options.put("description", "Subscription for $description")

            options.put("theme.color", "#7F5AF0")
            options.put("currency", pricing.currency)
            options.put("amount", finalAmount)

            // Falls back to a fixed address when no user is signed in or the account has no email.
            val authEmail =
                FirebaseAuth.getInstance().currentUser?.email ?: "user@example.com"
            options.put("prefill.email", authEmail)
            options.put("prefill.contact", "")

            // Because the activity implements PaymentResultListener, the outcome comes back
            // through onPaymentSuccess or onPaymentError.
            co.open(this, options)
        } catch (e: Exception) {
            Toast.makeText(this, "Error in payment: ${e.message}", Toast.LENGTH_LONG).show()
            e.printStackTrace()
        }
    }

    /**
     * Reads the pricing again on every call, so the labels always match what PricingManager
     * returns at that moment.
     */
    private fun refreshPlans() {
        val pricing = PricingManager.getPricing(this)
        val sym = pricing.symbol

        val proPrice = "$sym${formatPrice(pricing.proPrice)}"
        val proOldPrice = "$sym${formatPrice(pricing.proOldPrice)}"
        val premiumPrice = "$sym${formatPrice(pricing.premiumPrice)}"
        val premiumOldPrice = "$sym${formatPrice(pricing.premiumOldPrice)}"

        findViewById<TextView>(R.id.tvOldPricePro).text = proOldPrice
        findViewById<TextView>(R.id.tvOldPrice).text = premiumOldPrice
        // The price TextView is taken as the second child of each price row, so the layout must
        // keep it at index 1; any other view type there, or a missing child, makes the cast throw.
        val proPriceText =
            findViewById<LinearLayout>(R.id.layoutProPrice).getChildAt(1) as TextView
        proPriceText.text = proPrice
        val premiumPriceText =
            findViewById<LinearLayout>(R.id.layoutPremiumPrice).getChildAt(
                1
            ) as TextView
        premiumPriceText.text = premiumPrice

        val isPro = planType == "pro"
        val list = headerImages

        // Every card tap reaches this branch and rebuilds the whole carousel and its dots through
        // setupHeader.
        if (isPro) {
            layoutPro.setBackgroundResource(R.drawable.bg_option_selected)
            layoutPremium.setBackgroundResource(R.drawable.bg_option_unselected)
            setupHeader(0, list)
            btnAction.text = "Continue with 6-Month Plan $proPrice"
        } else {
            layoutPro.setBackgroundResource(R.drawable.bg_option_unselected)
            layoutPremium.setBackgroundResource(R.drawable.bg_option_selected)
            setupHeader(1, list)
            btnAction.text = "Continue with Yearly Plan $premiumPrice"
        }
    }

    /**
     * Passes the current planType together with the amount and currency stored by startPayment.
     * With no signed-in user nothing is recorded, and the payment ID is shown so it can be quoted.
     */
    override fun onPaymentSuccess(razorpayPaymentID: String) {
        val uid = FirebaseAuth.getInstance().currentUser?.uid
        if (uid != null) {
            UserRepository.upgradeToPremium(
                uid, planType, razorpayPaymentID,
                selectedAmount, currency, UiCallbackLambda(this, razorpayPaymentID)
            )
        } else {
            Toast.makeText(
                this,
                "User not logged in! Please contact support with Payment ID: $razorpayPaymentID",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    override fun onPaymentError(code: Int, response: String) {
        // The error code is ignored; only the response text is shown.
        Toast.makeText(this, "Payment Failed: $response", Toast.LENGTH_SHORT).show()
    }

    override fun onResume() {
        super.onResume()
        // Paired with onPause, which drops the pending run if the activity pauses within 500 ms.
        handler.postDelayed(delayedScrollTask, 500L)

    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(delayedScrollTask)
    }
    /**
     * Horizontal layout manager that, after every scroll, scales, tilts and shifts each visible
     * child according to its distance from the center.
     */
    class CenterZoomLayoutManager(activity: PremiumActivity) :
        LinearLayoutManager(activity, HORIZONTAL, false) {

        private val scaleFalloff = 0.15f
        private val zoneFraction = 0.9f

        override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
            super.onLayoutChildren(recycler, state)
            // A zero-distance scroll applies the transforms to freshly laid-out children before
            // the user scrolls at all.
            scrollHorizontallyBy(0, recycler, state)
        }

        override fun scrollHorizontallyBy(
            dx: Int,
            recycler: RecyclerView.Recycler?,
            state: RecyclerView.State?
        ): Int {
            if (orientation == VERTICAL) return 0

            val scrolled = super.scrollHorizontallyBy(dx, recycler, state)
            val centerX = width / 2f
            // Distances are capped at zone, 90% of half the width; every child at or beyond that
            // distance gets the minimum scale of 0.85.
            val zone = centerX * zoneFraction

            repeat(childCount) { i ->
                val child = getChildAt(i)!!

                val childCenter =
                    (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f

                val distanceToCenter =
                    abs(centerX - childCenter).coerceAtMost(zone)

                // With width 1000, centerX is 500 and zone is 450; a child centered at 725 is 225
                // away, so its scale is 1 − 0.5 × 0.15 = 0.925.
                val scale = 1f - (distanceToCenter / zone) * scaleFalloff


                child.scaleX = scale
                child.scaleY = scale

                // Signed fraction of the width: the child at 725 gets 0.225, so rotationY is
                // −10.125° and translationX is −13.5 px; children left of center get the opposite
                // signs.
                val swipeOffset =
                    (childCenter - centerX) / width


                val rotationAngle = 45f * swipeOffset
                child.rotationY = -rotationAngle


                val depthDistance = 60f * swipeOffset
                child.translationX = -depthDistance

            }

            // Returns the distance the superclass actually scrolled, so scrolling stops at the
            // ends of the list.
            return scrolled
        }
    }

    /**
     * Bound in onCreate; setupHeader, the layout manager and the scroll listener all work through
     * it.
     */
    internal lateinit var vpHeader: RecyclerView

    /**
     * A single instance created with the activity, so removeCallbacks in onPause matches the same
     * Runnable that onResume posted.
     */
    private val delayedScrollTask = HeaderScrollSync(this)
}
