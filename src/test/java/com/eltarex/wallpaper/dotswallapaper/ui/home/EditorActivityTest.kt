/*
 * Drives EditorActivity under Robolectric with native graphics, so the preview is really rendered
 * off the main thread and bitmaps can be compared. Tests click the editor's controls or the
 * bottom-sheet dialogs they open, found with ShadowDialog.getLatestDialog. They then check the
 * saved prefs, the visible text and the apply button, whose label reads "Upgrade to Premium" while
 * a premium-only option is chosen. Applying is checked end to end: both wallpaper bitmaps, the
 * home and lock configs, an apply count in Firestore and a scheduled alarm. clean resets Firestore
 * and signs out, so each test starts signed out with no apply counts.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.home

import android.app.AlarmManager
import android.app.Dialog
import android.app.WallpaperManager
import android.content.Intent
import android.graphics.Bitmap
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import app.ui.callbacks.EditorToggleListener
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.common.api.Scope
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.GoogleAuthProvider
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorActivityTest {

    @Before
    fun clean() {
        FirebaseFirestore.reset()
        FirebaseAuth.getInstance().signOut()
    }

    /**
     * idleFor also advances the looper clock by 200 ms, so delayed posts within that window run,
     * which plain idle() would leave queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))

    private fun editor(): EditorActivity = Robolectric.buildActivity(EditorActivity::class.java).setup().get()

    /** Waits for the preview render (off the main thread) to reach the activity. */
    private fun awaitPreview(a: EditorActivity, old: Bitmap? = null): Bitmap {
        // Up to 1000 rounds of idle plus a 20 ms sleep, about 20 s of sleeping in all. The first
        // bitmap that is not the very object passed as old is returned, so a redraw is seen even
        // if its pixels match.
        repeat(1000) {
            idle()
            a.previewBitmap?.let { if (it !== old) return it }
            Thread.sleep(20)
        }
        throw AssertionError("no preview rendered")
    }

    private fun click(a: EditorActivity, id: Int) = a.findViewById<View>(id).performClick()

    /**
     * The dialog most recently shown, so call it right after the click that opens the sheet.
     */
    private fun sheet(): Dialog = ShadowDialog.getLatestDialog()

    @Test
    fun periodChipIsSavedAndRedrawsThePreview() {
        val a = editor()
        // A copy keeps the pixels from before the click, apart from the bitmap object the activity
        // holds.
        val before = awaitPreview(a).copy(Bitmap.Config.ARGB_8888, false)
        click(a, R.id.chipMonth)
        assertEquals("month", a.prefs.periodType)
        // Waits for a bitmap other than the one held right after the click.
        val after = awaitPreview(a, a.previewBitmap)
        assertFalse(before.sameAs(after))
    }

    @Test
    fun setWallpaperSheetAppliesBothScreensSavesConfigsTracksAndSchedules() {
        val intent = Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, GoogleSignInAccount.zaa("g-1", "token-1", "a@example.com", "Ann", null, null, null, 0L, "g-1", emptySet<Scope>()))
        GoogleSignIn.getSignedInAccountFromIntent(intent)
        FirebaseAuth.getInstance().signInWithCredential(GoogleAuthProvider.getCredential("token-1", null))
        val a = editor()
        idle()
        click(a, R.id.btnSetWallpaper)
        val dialog = sheet()
        dialog.findViewById<View>(R.id.btnBoth).performClick()
        idle()

        val wm = shadowOf(WallpaperManager.getInstance(a))
        assertNotNull(wm.getBitmap(WallpaperManager.FLAG_SYSTEM))
        assertNotNull(wm.getBitmap(WallpaperManager.FLAG_LOCK))
        // 3 is FLAG_SYSTEM (1) plus FLAG_LOCK (2).
        assertEquals(3, a.prefs.sharedPreferences.getInt("last_target_flags", 0))
        assertEquals(a.prefs.loadThemeConfig("home_theme_config"), a.prefs.loadThemeConfig("lock_theme_config"))
        // No period chip was clicked, so this is the editor's starting period.
        assertEquals("year", a.prefs.loadThemeConfig("home_theme_config")!!.periodType)
        // The untouched editor tracks classic_dark; clean() reset Firestore, so one apply gives a
        // count of 1.
        val tracked = FirebaseFirestore.getInstance().collection("wallpapers").document("classic_dark").get()
        idle()
        assertEquals(1L, tracked.result.getLong("applyCount"))
        assertNotNull(shadowOf(a.getSystemService(AlarmManager::class.java)).nextScheduledAlarm)
        assertFalse(dialog.isShowing)
    }

    @Test
    fun chipModeForwardsToTheChipsOwnListener() {
        val chip = Chip(editor())
        var got: Pair<View, Boolean>? = null
        chip.setOnCheckedChangeListener { button, checked -> got = button to checked }
        // Built around the chip with argument 3, the listener hands the change straight to the
        // chip's own listener with the same button and state.
        EditorToggleListener(chip, 3).onCheckedChanged(chip, true)
        assertEquals(chip to true, got)
    }

    @Test
    fun hexFieldRejectsBadColourAndAppliesAGoodOne() {
        val a = editor()
        click(a, R.id.btnPickBgColor)
        val dialog = sheet()
        val hex = dialog.findViewById<TextInputEditText>(R.id.etHexInput)
        // G is not a hex digit, so the field shows an error and the sheet stays open.
        hex.setText("#12G456")
        dialog.findViewById<View>(R.id.btnApplyColor).performClick()
        assertEquals("Invalid Hex Color", hex.error.toString())
        assertTrue(dialog.isShowing)

        hex.setText("#FF0000")
        dialog.findViewById<View>(R.id.btnApplyColor).performClick()
        // The six-digit colour gets full alpha: #FF0000 becomes 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), a.prefs.backgroundColor)
        assertEquals("#FF0000", a.bgColorHexText.text.toString())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun gradientEndColourKeepsTheStartColour() {
        val a = editor()
        // Turning the gradient on shows the end-colour picker and, as a premium option, switches
        // the button to the upgrade label.
        a.gradientSwitch.isChecked = true
        assertEquals(View.VISIBLE, a.gradientColor2Container.visibility)
        assertEquals("Upgrade to Premium", a.setWallpaperButton.text.toString())
        click(a, R.id.btnPickGradientColor2)
        val dialog = sheet()
        dialog.findViewById<TextInputEditText>(R.id.etHexInput).setText("#00FF00")
        dialog.findViewById<View>(R.id.btnApplyColor).performClick()
        // Only the end changes; the start keeps its current first colour.
        assertEquals("#4F46E5,#00FF00", a.prefs.gradientColors)
        assertEquals("#00FF00", a.gradientColor2HexText.text.toString())

        // A theme without gradient colours: the start is the background colour shown as "Gradient Start Color".
        a.prefs.gradientColors = ""
        // Each click opens a new sheet, so sheet() is looked up again for the field and the
        // button; #112233 as background then #34C759 as end gives "#112233,#34C759".
        for ((id, colour) in listOf(R.id.btnPickBgColor to "#112233", R.id.btnPickGradientColor2 to "#34C759")) {
            click(a, id)
            sheet().findViewById<TextInputEditText>(R.id.etHexInput).setText(colour)
            sheet().findViewById<View>(R.id.btnApplyColor).performClick()
        }
        assertEquals("#112233,#34C759", a.prefs.gradientColors)
    }

    @Test
    fun premiumShapeAsksAFreeUserToUpgradeAndRevertRestoresIt() {
        val a = editor()
        // star is saved at once and, being premium-only, switches the label and shows Revert;
        // Apply then opens PremiumActivity instead of applying.
        click(a, R.id.btnShapeStar)
        assertEquals("star", a.prefs.dotShape)
        assertEquals("Upgrade to Premium", a.setWallpaperButton.text.toString())
        assertEquals(View.VISIBLE, a.revertButton.visibility)
        click(a, R.id.btnSetWallpaper)
        assertEquals(PremiumActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)

        // Revert restores the circle shape and the apply label.
        click(a, R.id.btnRevert)
        assertEquals("circle", a.prefs.dotShape)
        assertEquals("Apply Wallpaper", a.setWallpaperButton.text.toString())
    }

    @Test
    fun milestoneAddedNeedsPremiumAndItsChipRemovesIt() {
        val a = editor()
        click(a, R.id.btnAddMilestone)
        val dialog = sheet()
        // Saving a milestone adds it to prefs and one chip, and marks the design premium.
        dialog.findViewById<TextInputEditText>(R.id.etEmoji).setText("*")
        dialog.findViewById<View>(R.id.btnSaveMilestone).performClick()
        val chips = a.findViewById<ChipGroup>(R.id.chipGroupMilestones)
        assertEquals("*", a.prefs.milestones.single().emoji)
        assertEquals(1, chips.childCount)
        assertEquals("Upgrade to Premium", a.setWallpaperButton.text.toString())

        (chips.getChildAt(0) as Chip).performCloseIconClick()
        assertTrue(a.prefs.milestones.isEmpty())
        assertEquals(0, chips.childCount)
        assertEquals("Apply Wallpaper", a.setWallpaperButton.text.toString())
    }

    @Test
    fun textPositionIsOfferedOnlyWhileSomeTextIsShown() {
        val a = editor()
        val top = a.findViewById<RadioButton>(R.id.radioTextTop)
        // With both text switches off and custom text not yet on, no text is shown and the
        // position radio is disabled.
        a.remainingDaysSwitch.isChecked = false
        a.completionSwitch.isChecked = false
        assertFalse(top.isEnabled)
        a.findViewById<MaterialSwitch>(R.id.switchCustomText).isChecked = true
        assertTrue(top.isEnabled)
        // Checking a position saves it as text_position.
        top.isChecked = true
        assertEquals("top", a.prefs.sharedPreferences.getString("text_position", null))
    }
}
