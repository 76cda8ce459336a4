// Stand-in for Razorpay's checkout (razorpay checkout, not served; a billing service): it takes no payment and always answers unpaid.
package com.razorpay

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import org.json.JSONObject

interface PaymentResultListener {
    fun onPaymentSuccess(razorpayPaymentID: String)
    fun onPaymentError(code: Int, response: String)
}

class Checkout {
    var key: String? = null
        private set
    var imageRes: Int = 0
        private set

    fun setKeyID(keyId: String) {
        key = keyId
    }

    fun setImage(image: Int) {
        imageRes = image
    }

    /** Reports to the activity's onPaymentError, on the main thread, as a checkout that could not take the payment. */
    fun open(activity: Activity, options: JSONObject) {
        val listener = activity as? PaymentResultListener ?: return
        Handler(Looper.getMainLooper()).post {
            listener.onPaymentError(NETWORK_ERROR, "Payment service unavailable: no payment was taken")
        }
    }

    companion object {
        const val NETWORK_ERROR = 2

        /** Nothing to load ahead: there is no checkout page. */
        @JvmStatic
        fun preload(context: Context) {}
    }
}
