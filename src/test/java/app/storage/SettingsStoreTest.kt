/*
 * Checks that SettingsStore keeps typed settings, milestones and theme profiles in shared
 * preferences, so that a second instance reads the same values. It also checks that
 * DotGridRenderer's theme save and load use the same storage. The tests pin down how a malformed
 * milestone entry in the stored JSON is handled and how resetToDefaults affects isDefaultTheme.
 */
package app.storage

import android.content.Context
import android.graphics.Color
import androidx.test.core.app.ApplicationProvider
import app.util.DotGridRenderer
import com.eltarex.wallpaper.dotswallapaper.model.Milestone
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class SettingsStoreTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * A second SettingsStore(context, 7) must read what this one wrote, which is what the reload
     * in the first test relies on.
     */
    private val store = SettingsStore(context, 7)
    private val theme = ThemeConfig(
        useGradient = true, gradientColors = "#112233,#445566", backgroundColor = Color.BLUE, customText = "Go",
        periodType = "quarter", gridColumns = 9, gridScale = 0.8f, dotScale = 0.5f, showCompletion = false,
        textPosition = "top", milestones = listOf(Milestone(LocalDate.of(2026, 3, 1), Color.RED, "*")), dotShape = "star"
    )

    @Test
    fun typedSettingsAndMilestonesReachANewStore() {
        store.gradientColors = "#112233,#445566"
        store.customText = "Goal"
        store.dotShape = "heart"
        store.milestones = theme.milestones
        val again = SettingsStore(context, 7)
        assertEquals("heart", again.dotShape)
        assertEquals("Goal", again.customText)
        assertEquals(theme.milestones, again.milestones)
        // The first colour in the comma list, #112233, is read as the opaque ARGB value
        // 0xFF112233.
        assertEquals(0xFF112233.toInt(), again.gradientStartColor)
    }

    @Test
    fun aMalformedMilestoneEndsParsingButKeepsTheOnesBefore() {
        // The second entry's date cannot be parsed. The test expects only the first entry, with a
        // missing label read as empty, and the third entry is not read although it is valid.
        store.sharedPreferences.edit().putString("milestones",
            """[{"date":"2026-01-02","color":1},{"date":"bad","color":2},{"date":"2026-01-03","color":3}]""").apply()
        assertEquals(listOf(Milestone(LocalDate.of(2026, 1, 2), 1, "")), store.milestones)
    }

    @Test
    fun aThemeSavedByTheRendererLoadsBackWhole() {
        DotGridRenderer(context, 9).saveTheme(theme, "custom")
        // A fresh renderer must return a ThemeConfig equal field by field to the one saved, and
        // the mode string must land under theme_mode.
        assertEquals(theme, DotGridRenderer(context, 9).loadThemeConfig())
        assertEquals("custom", store.sharedPreferences.getString("theme_mode", null))
    }

    @Test
    fun profilesRoundTripAndResetRemovesThemAndThePremiumLook() {
        store.saveThemeConfig(theme, "lock_theme_config")
        assertEquals(theme, store.loadThemeConfig("lock_theme_config"))
        // A profile key that was never saved loads as null.
        assertNull(store.loadThemeConfig("home_theme_config"))
        // isDefaultTheme is true when any source needs premium: here only the lock profile does.
        assertTrue(store.isDefaultTheme())
        store.resetToDefaults()
        assertNull(store.loadThemeConfig("lock_theme_config"))
        assertFalse(store.isDefaultTheme())
        // After the reset, gridColumns reads back as 17.
        assertEquals(17, store.gridColumns)
        store.dotShape = "hexagon"
        // Setting the hexagon shape alone makes isDefaultTheme true again.
        assertTrue(store.isDefaultTheme())
    }
}
