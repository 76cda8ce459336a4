package app.util

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import kotlin.math.cos
import kotlin.math.sin

/**
 * Draws one dot of the wallpaper grid in one of the editor's eight shapes, centred on (cx, cy)
 * and kept within [radius]. An unknown shape is drawn as a circle.
 */
object DotPainter {

    @JvmStatic
    fun drawDot(canvas: Canvas, cx: Float, cy: Float, radius: Float, paint: Paint, shape: String) {
        when (shape) {
            "square" -> canvas.drawRect(cx - radius, cy - radius, cx + radius, cy + radius, paint)
            "rounded_square" -> canvas.drawRoundRect(
                RectF(cx - radius, cy - radius, cx + radius, cy + radius),
                radius * 0.4f, radius * 0.4f, paint
            )
            // Corners on the circle of the radius, the first at the top.
            "triangle" -> canvas.drawPath(polygon(cx, cy, 3) { radius }, paint)
            "diamond" -> canvas.drawPath(polygon(cx, cy, 4) { radius }, paint)
            "hexagon" -> canvas.drawPath(polygon(cx, cy, 6) { radius }, paint)
            // Five points, with the inner corners at 40% of the radius.
            "star" -> canvas.drawPath(polygon(cx, cy, 10) { if (it % 2 == 0) radius else radius * 0.4f }, paint)
            "heart" -> {
                // Two lobes of half the radius above the centre, and the tip at the bottom.
                val half = radius / 2
                val lobeY = cy - radius / 3
                val path = Path()
                path.moveTo(cx, cy + radius)
                path.lineTo(cx - radius, lobeY)
                path.arcTo(RectF(cx - radius, lobeY - half, cx, lobeY + half), 180f, 180f)
                path.arcTo(RectF(cx, lobeY - half, cx + radius, lobeY + half), 180f, 180f)
                path.close()
                canvas.drawPath(path, paint)
            }
            else -> canvas.drawCircle(cx, cy, radius, paint)
        }
    }

    // A closed path through [corners] points spread evenly round (cx, cy), starting straight up;
    // the distance of corner i is distance(i).
    private inline fun polygon(cx: Float, cy: Float, corners: Int, distance: (Int) -> Float): Path {
        val path = Path()
        for (i in 0 until corners) {
            val angle = -Math.PI / 2 + 2 * Math.PI * i / corners
            val x = cx + distance(i) * cos(angle).toFloat()
            val y = cy + distance(i) * sin(angle).toFloat()
            if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
        }
        path.close()
        return path
    }
}
