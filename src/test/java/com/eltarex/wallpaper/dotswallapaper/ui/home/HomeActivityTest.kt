/*
 * Tests HomeActivity's wallpaper grid and WallpaperRepository, which serves themes from Firestore,
 * a memory cache, a cache file and bundled presets. home() seeds a metadata version and six
 * wallpaper documents, then builds the activity and idles so the repository's callback has filled
 * the adapter. clean resets Firestore and auth and empties the repository's private memoryCache by
 * reflection, since that object's list would otherwise carry over between tests. holder() binds a
 * real view holder for a theme, so taps go through the adapter's click handling.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.home

import android.content.Context
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import app.ui.callbacks.WallpaperViewHolder
import com.eltarex.wallpaper.dotswallapaper.R
import com.eltarex.wallpaper.dotswallapaper.data.WallpaperRepository
import com.eltarex.wallpaper.dotswallapaper.model.WallpaperTheme
import com.eltarex.wallpaper.dotswallapaper.ui.premium.PremiumActivity
import com.eltarex.wallpaper.dotswallapaper.ui.preview.PreviewActivity
import com.eltarex.wallpaper.dotswallapaper.ui.profile.ProfileActivity
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.firestore.FirebaseFirestore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import android.os.Looper

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HomeActivityTest {
    private val db = FirebaseFirestore.getInstance()

    @Before
    fun clean() {
        FirebaseAuth.getInstance().signOut()
        FirebaseFirestore.unreachable = false
        FirebaseFirestore.reset()
        // The field belongs to the repository object itself, so that object is passed as the
        // receiver.
        WallpaperRepository::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.set(WallpaperRepository, null)
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Every document shares backgroundColor #112233 and uses its id as display name; createdAt
     * grows from 1 to 6 in seeding order.
     */
    private fun seed(id: String, category: String, premium: Boolean, createdAt: Long) =
        db.collection("wallpapers").document(id).set(
            mapOf("displayName" to id, "category" to category, "premium" to premium, "createdAt" to createdAt,
                "backgroundColor" to "#112233")
        )

    private fun home(): HomeActivity {
        // The repository reads this version; the last test shows that a newer one makes it load
        // the list and cache it to file.
        db.collection("metadata").document("wallpapers").set(mapOf("version" to 1L))
        seed("f1", "Colors", false, 1); seed("f2", "Dark", false, 2); seed("p1", "Gradient", true, 3)
        seed("p2", "Dark", true, 4); seed("classic_dark", "Dark", false, 5); seed("classic_light", "Colors", false, 6)
        idle()
        val home = Robolectric.buildActivity(HomeActivity::class.java).setup().get()
        idle()
        return home
    }

    private fun holder(home: HomeActivity, theme: WallpaperTheme): WallpaperViewHolder {
        val rv = home.findViewById<RecyclerView>(R.id.rvWallpapers)
        // indexOf gives -1 for a theme missing from the list, so themes should be picked from
        // adapter.themes.
        val holder = home.adapter.createViewHolder(rv, 0)
        home.adapter.bindViewHolder(holder, home.adapter.themes.indexOf(theme))
        return holder
    }

    /**
     * nextStartedActivity removes the intent it returns, so each call sees the next launch once.
     */
    private fun nextStarted(home: HomeActivity) = shadowOf(home).nextStartedActivity?.component?.className

    @Test
    fun listsRepositoryThemesClassicFirstAndReplacesTheShimmer() {
        val home = home()
        val ids = home.adapter.themes.map { it.id }
        // The two classic themes lead, light then dark, whatever their createdAt; the rest may
        // come in any order.
        assertEquals(listOf("classic_light", "classic_dark"), ids.take(2))
        assertEquals(setOf("f1", "f2", "p1", "p2"), ids.drop(2).toSet())
        assertEquals(View.GONE, home.findViewById<View>(R.id.shimmerViewContainer).visibility)
        assertEquals(View.VISIBLE, home.findViewById<View>(R.id.rvWallpapers).visibility)
        val premium = holder(home, home.adapter.themes.first { it.id == "p1" })
        assertEquals(View.VISIBLE, premium.premiumBadge.visibility)
    }

    @Test
    fun categoryChipFiltersTheList() {
        val home = home()
        // Dark keeps classic_dark, f2 and p2, still with the classic anchor first.
        home.findViewById<View>(R.id.chipDark).performClick()
        idle()
        assertEquals(setOf("classic_dark", "f2", "p2"), home.adapter.themes.map { it.id }.toSet())
        assertEquals("classic_dark", home.adapter.themes.first().id)
    }

    @Test
    fun tileTapSavesTheThemeAndOpensTheEditorButPremiumGoesToPremium() {
        val home = home()
        val themes = home.adapter.themes
        // A free tile saves its id as theme_mode and its colour with full alpha, 0xFF112233, then
        // opens the editor.
        holder(home, themes.first { it.id == "f2" }).itemView.performClick()
        val prefs = home.getSharedPreferences("wallpaper_prefs", Context.MODE_PRIVATE)
        assertEquals("f2", prefs.getString("theme_mode", null))
        assertEquals(0xFF112233.toInt(), prefs.getInt("bg_color", 0))
        assertEquals(EditorActivity::class.java.name, nextStarted(home))

        // Signed out, the premium tile opens PremiumActivity and leaves the saved theme alone.
        holder(home, themes.first { it.id == "p2" }).itemView.performClick()
        assertEquals(PremiumActivity::class.java.name, nextStarted(home))
        assertEquals("f2", prefs.getString("theme_mode", null))

        // The apply button opens the preview even for a premium theme.
        holder(home, themes.first { it.id == "p2" }).applyButton.performClick()
        assertEquals(PreviewActivity::class.java.name, nextStarted(home))
        home.findViewById<View>(R.id.ivPremium).performClick()
        assertEquals(PremiumActivity::class.java.name, nextStarted(home))
        home.findViewById<View>(R.id.ivProfile).performClick()
        assertEquals(ProfileActivity::class.java.name, nextStarted(home))
    }

    @Test
    fun failedVersionReadServesPresetsAndANewerVersionIsCachedToFile() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        var got: List<WallpaperTheme> = emptyList()
        // The version read fails with nothing cached, so the bundled presets are served, classic
        // first and none premium.
        FirebaseFirestore.unreachable = true
        WallpaperRepository.getWallpapers(ctx) { got = it }
        idle()
        assertEquals(listOf("classic_light", "classic_dark"), got.take(2).map { it.id })
        assertTrue(got.none { it.isPremium })

        // Calling clean() again clears the unreachable flag, Firestore and the memory cache before
        // version 2 is seeded.
        clean()
        db.collection("metadata").document("wallpapers").set(mapOf("version" to 2L))
        db.collection("wallpapers").document("ocean").set(mapOf("createdAt" to 1L, "premium" to true))
        idle()
        WallpaperRepository.getWallpapers(ctx) { got = it }
        idle()
        // No displayName: the bundled preset's name stands in.
        assertEquals(listOf("Ocean"), got.map { it.displayName })

        // The file written with version 2 is read back when the remote is unreachable.
        WallpaperRepository::class.java.getDeclaredField("memoryCache").apply { isAccessible = true }.set(WallpaperRepository, null)
        // Unreachable with an empty memory cache: the list comes from the file written under
        // version 2, premium flag included.
        FirebaseFirestore.unreachable = true
        WallpaperRepository.getWallpapers(ctx) { got = it }
        idle()
        assertEquals(listOf("ocean"), got.map { it.id })
        assertTrue(got.single().isPremium)
    }

    @Test
    fun orderThemesPutsAnchorsFirstThenWeavesFreeAndPremium() {
        fun t(id: String, premium: Boolean) = WallpaperTheme(id = id, isPremium = premium)
        val items = listOf(t("p1", true), t("classic_dark", false), t("f1", false), t("p2", true),
            t("p3", true), t("f2", false), t("classic_light", false))
        val ordered = HomeActivity.orderThemes(Robolectric.buildActivity(HomeActivity::class.java).get(), items)
        assertEquals(listOf("classic_light", "classic_dark"), ordered.take(2).map { it.id })
        // After the anchors, free f1 and f2 alternate with premium p1, p2 and p3 as free, premium,
        // free, premium, then the leftover premium.
        assertEquals(listOf(false, true, false, true, true), ordered.drop(2).map { it.isPremium })
    }
}
