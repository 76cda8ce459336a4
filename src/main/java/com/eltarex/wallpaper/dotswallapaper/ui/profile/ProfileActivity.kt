/*
 * Shows the signed-in user's profile: name, email and round photo from Firebase Auth, a live
 * premium badge and expiry text, a switch for the automatic wallpaper service, action buttons and
 * the app version. onCreate wires everything once. The premium listener is kept in a field so that
 * onDestroy can detach the same instance. The toolbar and the buttons share ProfileActionListener,
 * told apart by the integer passed with the activity.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.profile

import app.profile.actions.ProfileActionListener
import app.profile.actions.WallpaperToggleListener
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import callbacks.PremiumStatusListener
import com.bumptech.glide.Glide
import com.eltarex.wallpaper.dotswallapaper.R
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import app.storage.SettingsStore
import com.bumptech.glide.load.resource.bitmap.CircleCrop

class ProfileActivity : AppCompatActivity() {
    /**
     * Both fields stay null when no user is signed in, which makes the removal in onDestroy do
     * nothing.
     */
    private var premiumRef: DatabaseReference? = null
    private var subscriptionListener: PremiumStatusListener? = null

    companion object {
        /**
         * Passed as the flags to getPackageInfo, so no extra package details are requested.
         */
        const val NO_PACKAGE_INFO_FLAGS = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)

        // 1. Initialize UI elements first
        val toolbar = findViewById<MaterialToolbar>(R.id.toolbar)
        val ivProfileLarge = findViewById<ImageView>(R.id.ivProfileLarge)
        val tvName = findViewById<TextView>(R.id.tvName)
        val tvEmail = findViewById<TextView>(R.id.tvEmail)

        val tvExpiryDate = findViewById<TextView>(R.id.tvExpiryDate) // Expiry text
        val subscriptionBadge = findViewById<TextView>(R.id.tvSubscriptionBadge) // Subscription badge

        val switchAutoWallpaper = findViewById<MaterialSwitch>(R.id.switchAutoWallpaper)

        toolbar.setNavigationOnClickListener(ProfileActionListener(this, 0))

        // 2. Load User Info
        val firebaseUser = FirebaseAuth.getInstance().currentUser
        if (firebaseUser != null) {
            tvName.text = firebaseUser.displayName ?: "User"
            tvEmail.text = firebaseUser.email ?: ""

            // Glide loads only when a photo URL exists; otherwise the image view is left as the
            // layout set it.
            firebaseUser.photoUrl?.let { photoUri ->
                Glide.with(this)
                    .load(photoUri)
                    .centerCrop()
                    .dontAnimate()
                    .transform(CircleCrop())
                    .into(ivProfileLarge)
            }
        }

        // 3. Setup Subscription Listener
        val premiumUser = FirebaseAuth.getInstance().currentUser
        if (premiumUser != null) {
            val database = FirebaseDatabase.getInstance("https://sample-project-rtdb.example")
            // The path is users, then the uid, then premium, so each user's listener watches only
            // their own node.
            premiumRef = database.getReference("users").child(premiumUser.uid).child("premium")

            val listener = PremiumStatusListener(subscriptionBadge, tvExpiryDate)
            subscriptionListener = listener
            // addValueEventListener keeps delivering updates until it is removed, hence the
            // removal in onDestroy.
            premiumRef?.addValueEventListener(listener)
        }

        // 4. Switch Logic
        val settingsStore = SettingsStore(this, 7)
        // The stored flag defaults to true, so the switch starts on when nothing has been saved.
        // BootReceiver reads a key of the same name with the same default.
        switchAutoWallpaper.isChecked = settingsStore.sharedPreferences
            .getBoolean("is_wallpaper_service_enabled", true)

        // The listener is attached after isChecked is set, so restoring the saved state does not
        // fire the toggle listener.
        switchAutoWallpaper.setOnCheckedChangeListener(WallpaperToggleListener(settingsStore, this))

        // 5. Button Listeners
        findViewById<View>(R.id.btnUpgrade).setOnClickListener(ProfileActionListener(this, 1))

        findViewById<View>(R.id.btnFeedback).setOnClickListener(ProfileActionListener(this, 2))

        findViewById<View>(R.id.btnContactUs).setOnClickListener(ProfileActionListener(this, 3))

        findViewById<View>(R.id.btnShareApp).setOnClickListener(ProfileActionListener(this, 4))

        findViewById<View>(R.id.btnLogout).setOnClickListener(ProfileActionListener(this, 5))

        // 6. Dynamic Version Name
        val tvVersion = findViewById<TextView>(R.id.tvVersion)
        try {
            val pInfo = packageManager.getPackageInfo(packageName, NO_PACKAGE_INFO_FLAGS)
            // longVersionCode exists only from API 28 (P); older devices use the deprecated int
            // code widened to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                pInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                pInfo.versionCode.toLong()
            }
            tvVersion.text = "Version ${pInfo.versionName} ($versionCode)"
        } catch (e: Exception) {
            tvVersion.text = "Version Info Unavailable"
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        subscriptionListener?.let { premiumRef?.removeEventListener(it) }
    }
}
