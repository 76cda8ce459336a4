/*
 * This is the home screen. It shows the day's date in the header and fills a one-column wallpaper
 * grid through WallpaperRepository while a shimmer placeholder runs. It also wires up filter
 * chips, the premium button and the profile button. onCreate reads the premium flag once, uses it
 * to build the adapter and to decide whether the premium button shows. onResume runs on every
 * return to the screen: it reloads the profile photo, refreshes the user plan and re-applies the
 * last wallpaper when the stored preferences call for it. The companion's orderThemes builds the
 * display order of themes.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.home

import app.core.CallbackAdapter

import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.UserPlanManager
import com.eltarex.wallpaper.dotswallapaper.data.WallpaperRepository
import com.eltarex.wallpaper.dotswallapaper.data.ResultHandler
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.material.chip.ChipGroup
import com.google.firebase.auth.FirebaseAuth

import java.time.LocalDate
import java.time.format.DateTimeFormatter

import homescreen.ActivityClickListener
import app.ui.callbacks.LoginCallback
import app.ui.callbacks.ThemeClickLambda
import app.ui.callbacks.WallpaperAdapter

import app.wallpaper.WallpaperApplier

class HomeActivity : AppCompatActivity() {
    lateinit var adapter: WallpaperAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // 1. Set Header Date
        val tvHeaderDate = findViewById<TextView>(R.id.tvHeaderDate)
        // Formats as the full weekday name, a two-digit day and a short month name, in the
        // device's default locale.
        val todayDate = LocalDate.now().format(DateTimeFormatter.ofPattern("EEEE, dd MMM"))
        tvHeaderDate.text = todayDate

        // 2. Initialize Views
        val rvWallpapers = findViewById<RecyclerView>(R.id.rvWallpapers)
        val shimmerViewContainer = findViewById<ShimmerFrameLayout>(R.id.shimmerViewContainer)

        // 3. Setup RecyclerView
        rvWallpapers.layoutManager = GridLayoutManager(this, 1)

        // START THE SHIMMER EFFECT
        shimmerViewContainer.startShimmer()

        // 4. Initialize Adapter
        val isUserPremium = UserPlanManager.isPremium(this)
        adapter = WallpaperAdapter(
            lifecycleScope,
            isUserPremium,
            ThemeClickLambda(this, 0)
        )

        rvWallpapers.adapter = adapter

        WallpaperRepository.getWallpapers(this, ResultHandler(this, shimmerViewContainer, rvWallpapers, 3))

        // 8. Filter Listener
        val chipGroup = findViewById<ChipGroup>(R.id.chipGroupFilters)
        chipGroup.setOnCheckedStateChangeListener(CallbackAdapter(this, 27))

        // 9. Button Setup
        val premiumButton = findViewById<ImageView>(R.id.ivPremium)
        if (isUserPremium) {
            premiumButton.visibility = View.GONE
        } else {
            premiumButton.visibility = View.VISIBLE
            premiumButton.setOnClickListener(ActivityClickListener(this, 0))
        }

        val ivProfile = findViewById<ImageView>(R.id.ivProfile)
        val user = FirebaseAuth.getInstance().currentUser
        
        // The photo loads only for a signed-in user who has a photo URL. Otherwise the layout's
        // own image stays.
        if (user != null && user.photoUrl != null) {
            Glide.with(this)
                .load(user.photoUrl)
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .into(ivProfile)
        }

        ivProfile.setOnClickListener(ActivityClickListener(this, 1))
    }

    override fun onResume() {
        super.onResume()

        // The photo is loaded again on every resume, so a sign-in or profile change made on
        // another screen shows up when the user comes back.
        val ivProfile = findViewById<ImageView>(R.id.ivProfile)
        val user = FirebaseAuth.getInstance().currentUser
        
        if (user != null && user.photoUrl != null) {
            Glide.with(this)
                .load(user.photoUrl)
                .centerCrop()
                .dontAnimate()
                .circleCrop()
                .into(ivProfile)
        }

        UserPlanManager.fetchUserPlan(this, LoginCallback(this, 0))

        val prefs = applicationContext.getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)
        // Check if a theme was ever applied at all
        val lastFlags = prefs.getInt("last_target_flags", 0)
        // A stored flags value of 0 means no theme was ever applied, so nothing is re-applied.
        if (lastFlags != 0) {
            // If the key is missing, it counts as enabled, so a user who never touched the setting
            // still gets the wallpaper re-applied.
            val userWantsWallpaper = prefs.getBoolean("is_wallpaper_service_enabled", true)
            
            // If the user disabled the service, do nothing; otherwise re-apply.
            if (userWantsWallpaper) {
                WallpaperApplier.apply(this)
            }
        }
    }

    companion object {
        const val DEFAULT_POSITION = 0

        // Puts the classic light/dark themes first, then alternates shuffled free and premium themes.
        @JvmStatic
        fun orderThemes(context: HomeActivity, items: List<WallpaperTheme>) : List<WallpaperTheme> {
            val anchorLight = items.find { it.id == "classic_light" }
            val anchorDark = items.find { it.id == "classic_dark" }

            val remaining = items.filter { it.id != "classic_light" && it.id != "classic_dark" }

            val premium = remaining
                .filter { it.isPremium }
                .toMutableList()
                .apply { shuffle() }

            val free = remaining
                .filter { !it.isPremium }
                .toMutableList()
                .apply { shuffle() }

            val weaved = mutableListOf<WallpaperTheme>()
            val maxSize = maxOf(premium.size, free.size)

            for (i in 0 until maxSize) {
                if (i < free.size) weaved.add(free[i])
                if (i < premium.size) weaved.add(premium[i])
            }

            return buildList {
                anchorLight?.let { add(it) }
                anchorDark?.let { add(it) }
                addAll(weaved)
            }
        }
    }
}
