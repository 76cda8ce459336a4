/*
 * Asks for two settings, exact alarm scheduling and exemption from battery optimization, through
 * two bound cards that each open the matching system settings screen when tapped and not yet
 * granted. onCreate fills the cards and wires the clicks. onResume re-reads both states every time
 * the activity comes back to the foreground, for example on return from a settings screen. It then
 * sets each card's switch, the progress bar, its text and the Continue button. scheduleItem and
 * batteryItem are assigned in onCreate and read again in onResume, so onResume relies on onCreate
 * having run. Continue only closes the activity and is enabled only once both are granted.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.permission

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.net.toUri

import com.eltarex.wallpaper.dotswallapaper.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.progressindicator.LinearProgressIndicator

class PermissionActivity : AppCompatActivity() {

    private lateinit var scheduleItem: View
    private lateinit var batteryItem: View

    companion object {
        /**
         * Labels a card and shows its switch in place of the chevron. A view that is not a
         * MaterialCardView is returned from untouched, left without title, icon or switch.
         */
        private fun bindPermissionItem(
            view: View,
            title: String,
            subtitle: String,
            iconRes: Int
        ) {
            val card = view as? MaterialCardView ?: return

            card.findViewById<TextView>(R.id.tvPermissionTitle).text = title
            card.findViewById<TextView>(R.id.tvPermissionSubtitle).text = subtitle
            card.findViewById<ImageView>(R.id.ivIcon).setImageResource(iconRes)
            card.findViewById<MaterialSwitch>(R.id.switchPermission).visibility = View.VISIBLE
            card.findViewById<View>(R.id.ivChevron).visibility = View.GONE
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_permissions)

        // ── Bind cards ───────────────────────────────
        scheduleItem = findViewById(R.id.itemSchedule)
        bindPermissionItem(
            scheduleItem,
            getString(R.string.permission_schedule_title),
            getString(R.string.permission_schedule_subtitle),
            R.drawable.ic_permission_schedule
        )
        scheduleItem.setOnClickListener {
            // The exact alarm permission exists only from Android 12 (S); on older versions the
            // tap does nothing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val am = getSystemService(android.app.AlarmManager::class.java)
                // Comparing with false means a missing AlarmManager opens no settings screen.
                if (am?.canScheduleExactAlarms() == false) {
                    startActivity(Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, "package:$packageName".toUri()))
                }
            }
        }

        batteryItem = findViewById(R.id.itemBattery)
        bindPermissionItem(
            batteryItem,
            getString(R.string.permission_battery_title),
            getString(R.string.permission_battery_subtitle),
            R.drawable.ic_permission_battery
        )
        batteryItem.setOnClickListener {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Tapping when the app is already exempt does nothing, so the settings dialog is never
            // shown twice.
            if (!pm.isIgnoringBatteryOptimizations(packageName)) {
                startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                    "package:$packageName".toUri()))
            }
        }

        // ── Bottom button ─────────────────────────────
        findViewById<MaterialButton>(R.id.btnAllowContinue).setOnClickListener {
            // finish only closes this screen; the button is disabled in onResume until both
            // permissions are granted.
            finish()
        }
    }

    override fun onResume() {
        super.onResume()

        // ── Schedule exact alarm state ────────────────
        val scheduleGranted = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val am = getSystemService(android.app.AlarmManager::class.java)
            // Comparing with true makes a missing AlarmManager count as not granted.
            am?.canScheduleExactAlarms() == true
        } else true
        scheduleItem.findViewById<MaterialSwitch>(
            R.id.switchPermission
        )?.isChecked = scheduleGranted

        // ── Battery optimization state ────────────────
        val pm = getSystemService(POWER_SERVICE) as PowerManager
        val batteryGranted = pm.isIgnoringBatteryOptimizations(packageName)
        batteryItem.findViewById<MaterialSwitch>(R.id.switchPermission)
            ?.isChecked = batteryGranted

        // ── Continue button + progress ────────────────
        val btnContinue = findViewById<MaterialButton>(R.id.btnAllowContinue)
        val progress = findViewById<LinearProgressIndicator>(R.id.progressPermissions)
        val progressText = findViewById<TextView>(R.id.tvProgressText)

        // With two booleans grantedCount is only ever 0, 1 or 2, which the when below covers. For
        // example, exact alarms allowed and battery not exempt gives 1: the progress bar goes to
        // 50 and the button is dimmed to 0.5 and disabled.
        val grantedCount = listOf(scheduleGranted, batteryGranted).count { it }
        when (grantedCount) {
            0 -> {
                // Alpha rises with the count (0.25, 0.5, 1.0), so the button looks more available
                // as more permissions are granted.
                btnContinue.alpha = 0.25f
                btnContinue.isEnabled = false
                progress.setProgressCompat(0, true)
                progressText.text = "Let's get started! Enable permissions."
            }

            1 -> {
                btnContinue.alpha = 0.5f
                btnContinue.isEnabled = false
                progress.setProgressCompat(50, true)
                progressText.text = "Halfway there! Enable the last one."
            }

            // Only here is Continue enabled, once both permissions are granted.
            2 -> {
                btnContinue.alpha = 1.0f
                btnContinue.isEnabled = true
                progress.setProgressCompat(100, true)
                progressText.text = "Perfect! You're ready."
            }
        }
    }
}
