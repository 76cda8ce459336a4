/*
 * Decides which prices the app shows and keeps them in one place. fetchPricing reads the Realtime
 * Database "pricing" tree once and picks a node for the device's country. It then writes the
 * result to SharedPreferences and the in-memory cache before calling onComplete. getPricing serves
 * the cache, and loads it from SharedPreferences on first use if no fetch has filled it yet. Both
 * paths share cachedPricing and isPricingLoaded, so calling getPricing before any fetch returns
 * the last saved prices, or the built-in defaults on a fresh install.
 */
package com.eltarex.wallpaper.dotswallapaper.data

import android.content.Context
import android.telephony.TelephonyManager
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.util.Locale

object PricingManager {
    private const val PREFS_NAME = "pricing_prefs"
    private const val KEY_CURRENCY = "currency"
    private const val KEY_SYMBOL = "symbol"
    private const val KEY_PRO_PRICE = "pro_price"
    private const val KEY_PRO_OLD_PRICE = "pro_old_price"
    private const val KEY_PREMIUM_PRICE = "premium_price"
    private const val KEY_PREMIUM_OLD_PRICE = "premium_old_price"

    /**
     * Starts at PricingData defaults, and getPricing does not return it until isPricingLoaded is
     * true.
     */
    private var cachedPricing: PricingData = PricingData()
    /**
     * Once true, getPricing stops rereading SharedPreferences and trusts cachedPricing.
     */
    private var isPricingLoaded = false

    /**
     * Each field falls back on its own, so a stored "abc" for the pro price becomes 4.99 while the
     * other saved fields are kept.
     */
    private fun loadPricing(context: Context) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        cachedPricing = PricingData(
            currency = prefs.getString(KEY_CURRENCY, "USD") ?: "USD",
            symbol = prefs.getString(KEY_SYMBOL, "$") ?: "$",
            proPrice = prefs.getString(KEY_PRO_PRICE, "4.99")?.toDoubleOrNull() ?: 4.99,
            proOldPrice = prefs.getString(KEY_PRO_OLD_PRICE, "19.99")?.toDoubleOrNull() ?: 19.99,
            premiumPrice = prefs.getString(KEY_PREMIUM_PRICE, "9.99")?.toDoubleOrNull() ?: 9.99,
            premiumOldPrice = prefs.getString(KEY_PREMIUM_OLD_PRICE, "49.99")?.toDoubleOrNull() ?: 49.99
        )
        isPricingLoaded = true
    }

    private fun savePricing(context: Context, data: PricingData) {
        val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        prefs.edit().apply {
            putString(KEY_CURRENCY, data.currency)
            putString(KEY_SYMBOL, data.symbol)
            putString(KEY_PRO_PRICE, data.proPrice.toString())
            putString(KEY_PRO_OLD_PRICE, data.proOldPrice.toString())
            putString(KEY_PREMIUM_PRICE, data.premiumPrice.toString())
            putString(KEY_PREMIUM_OLD_PRICE, data.premiumOldPrice.toString())
            apply()
        }
        isPricingLoaded = true
    }

    fun fetchPricing(context: Context, onComplete: () -> Unit) {
        val database = FirebaseDatabase.getInstance("https://pricing-db.example")
        // The safe cast gives null when no telephony service is available, and the lookup below
        // then uses the locale country.
        val telephonyManager = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        
        // Country lookup order: network country ISO, then SIM country ISO, then locale country
        val detectedCountry = telephonyManager?.networkCountryIso?.uppercase()
            .takeIf { !it.isNullOrEmpty() }
            ?: telephonyManager?.simCountryIso?.uppercase()
            .takeIf { !it.isNullOrEmpty() }
            ?: Locale.getDefault().country.uppercase()
            
        // India has its own pricing node; every other country uses the default node
        val countryKey = if (detectedCountry == "IN") "IN" else "default"

        // A single read with no live listener, so later changes in the database are not picked up
        // until fetchPricing runs again.
        database.getReference("pricing").addListenerForSingleValueEvent(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                if (snapshot.exists()) {
                    // If the "IN" node is missing, this falls back to "default". If both are
                    // missing, nothing is saved and the cache keeps its old value.
                    val targetNode = snapshot.child(countryKey).takeIf { it.exists() } ?: snapshot.child("default")
                    if (targetNode.exists()) {
                        // Each missing child takes its own default. For example, a node with only
                        // pro = 2.49 gives proPrice 2.49 and USD defaults for everything else.
                        val newPricing = PricingData(
                            currency = targetNode.child("currency").getValue(String::class.java) ?: "USD",
                            symbol = targetNode.child("symbol").getValue(String::class.java) ?: "$",
                            proPrice = targetNode.child("pro").getValue(Double::class.java) ?: 4.99,
                            proOldPrice = targetNode.child("proOld").getValue(Double::class.java) ?: 19.99,
                            premiumPrice = targetNode.child("premium").getValue(Double::class.java) ?: 9.99,
                            premiumOldPrice = targetNode.child("premiumOld").getValue(Double::class.java) ?: 49.99
                        )
                        // Saves before updating the cache, so the next process start reads the
                        // same prices from SharedPreferences.
                        savePricing(context, newPricing)
                        cachedPricing = newPricing
                    }
                }
                // Called even when the snapshot or node is missing, so callers are not left
                // waiting.
                onComplete()
            }

            override fun onCancelled(error: DatabaseError) {
                FirebaseCrashlytics.getInstance().apply {
                    setCustomKey("operation", "fetch_pricing_cancelled")
                    setCustomKey("country", countryKey)
                    setCustomKey("error_code", error.code)
                    setCustomKey("error_message", error.message)
                    recordException(error.toException())
                }
                // On a failed read, the last saved prices (or the defaults) are reloaded into the
                // cache before completion is signalled.
                loadPricing(context)
                onComplete()
            }
        })
    }

    fun getPricing(context: Context): PricingData {
        // Lazy load on first use. After a successful fetch, the flag is already set and the
        // fetched values are returned.
        if (!isPricingLoaded) {
            loadPricing(context)
        }
        return cachedPricing
    }
}
