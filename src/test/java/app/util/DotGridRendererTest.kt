/*
 * Renders dot grids with DotGridRenderer.renderBitmap into 700 by 1400 bitmaps using Robolectric's
 * native graphics, then counts or samples pixel colours. The base config is a 7-column month grid
 * with white active and red inactive square dots and no remaining or completion text. With that
 * config, white and red come only from dots. DotPainter.drawDot is also drawn one shape at a time
 * into a small bitmap to check each shape's fill and bounds.
 */
package app.util

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import com.eltarex.wallpaper.dotswallapaper.model.Milestone
import com.eltarex.wallpaper.dotswallapaper.model.ThemeConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class DotGridRendererTest {
    /**
     * The date is taken once and passed to every render, so expected and drawn day counts use the
     * same day.
     */
    private val today = LocalDate.now()
    private val month = ThemeConfig(
        periodType = "month", gridColumns = 7, activeDotColor = Color.WHITE, inactiveDotColor = Color.RED,
        showRemaining = false, showCompletion = false, dotShape = "square"
    )

    /**
     * Copies the top rows, all of them by default, into one array row after row.
     */
    private fun pixels(bitmap: Bitmap, rows: Int = bitmap.height): IntArray {
        val px = IntArray(bitmap.width * rows)
        bitmap.getPixels(px, 0, bitmap.width, 0, 0, bitmap.width, rows)
        return px
    }

    private fun render(config: ThemeConfig) = DotGridRenderer.renderBitmap(700, 1400, config, today)

    @Test
    fun monthGridDrawsDaysUpToTodayActiveAndTheRestInactive() {
        val px = pixels(render(month))
        val active = px.count { it == Color.WHITE }
        val inactive = px.count { it == Color.RED }
        // With equal dot sizes, the share of white among dot pixels should match the share of days
        // up to today. For example, the 10th of a 30-day month gives 10 / 30 ≈ 0.33, within 0.02.
        assertEquals(today.dayOfMonth.toDouble() / today.lengthOfMonth(), active.toDouble() / (active + inactive), 0.02)
    }

    @Test
    fun milestoneColourReplacesTheDotAndAnEmojiReplacesTheColour() {
        val coloured = render(month.copy(milestones = listOf(Milestone(today, Color.GREEN, ""))))
        // A milestone with an empty emoji paints today's dot in its colour, giving more than 100
        // green pixels; with an emoji, the colour is not drawn at all.
        assertTrue(pixels(coloured).count { it == Color.GREEN } > 100)
        val emoji = render(month.copy(milestones = listOf(Milestone(today, Color.GREEN, "*"))))
        assertEquals(0, pixels(emoji).count { it == Color.GREEN })
    }

    @Test
    fun gradientRunsTopToBottomAndOneColourFallsBackToTheBackground() {
        val gradient = render(month.copy(useGradient = true, gradientColors = "#FF0000,#0000FF"))
        // The first colour sits at the top row and the last at the bottom row, each above 240 in
        // its channel.
        assertTrue(Color.red(gradient.getPixel(0, 0)) > 240 && Color.blue(gradient.getPixel(0, 1399)) > 240)
        val solid = render(month.copy(useGradient = true, gradientColors = "#00FF00", backgroundColor = Color.GRAY))
        // With only one colour, the background colour fills the bitmap from top to bottom.
        assertEquals(Color.GRAY, solid.getPixel(0, 0))
        assertEquals(Color.GRAY, solid.getPixel(0, 1399))
    }

    @Test
    fun customTextGoesAboveTheGridAtTopAndBelowItAtBottom() {
        // The month grid starts below y = 570; only text can put white above y = 500.
        val text = month.copy(customText = "Goals", activeDotColor = Color.WHITE)
        // Top placement puts white text in the first 500 rows; bottom placement must leave them
        // free of white.
        assertTrue(pixels(render(text.copy(textPosition = "top")), 500).any { it == Color.WHITE })
        assertTrue(pixels(render(text.copy(textPosition = "bottom")), 500).none { it == Color.WHITE })
    }

    @Test
    fun everyShapeFillsItsCentreStaysWithinTheRadiusAndDiffers() {
        val shapes = listOf("circle", "square", "rounded_square", "triangle", "star", "heart", "diamond", "hexagon")
        val areas = shapes.map { shape ->
            val bitmap = Bitmap.createBitmap(41, 41, Bitmap.Config.ARGB_8888)
            // A radius of 10 about the centre 20.5 spans 10.5 to 30.5. So every drawn pixel's
            // column (index mod 41) and row (index div 41) must lie in 10 to 30.
            DotPainter.drawDot(Canvas(bitmap), 20.5f, 20.5f, 10f, Paint().apply { color = Color.WHITE }, shape)
            assertEquals(shape, Color.WHITE, bitmap.getPixel(20, 20))
            val px = pixels(bitmap)
            assertTrue(shape, px.indices.filter { px[it] != 0 }.all { it % 41 in 10..30 && it / 41 in 10..30 })
            px.count { it != 0 }
        }
        // The eight shapes must each cover a different pixel count, so each name draws its own
        // shape rather than a shared one.
        assertEquals(shapes.size, areas.toSet().size)
    }
}
