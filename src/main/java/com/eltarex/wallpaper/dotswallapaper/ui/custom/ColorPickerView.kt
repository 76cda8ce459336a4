/*
 * A custom view that lets the user pick a color in HSV terms: a saturation/value square sits above
 * a horizontal hue bar, and both are laid out in onSizeChanged. The view keeps the chosen color as
 * three floats (hue, saturation, value). The color property converts those floats to and from an
 * ARGB int. Touches update the floats, redraw the view and report the new color through the
 * listener, while updateSvShader rebuilds the square's gradient whenever the hue changes.
 */
package com.eltarex.wallpaper.dotswallapaper.ui.custom

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ComposeShader
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.View

class ColorPickerView(
    context: Context, attrs: AttributeSet?
) : View(context, attrs) {

    /**
     * Gets its red-to-red rainbow shader in onSizeChanged, because the gradient needs the final
     * bar coordinates.
     */
    private val huePaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val svPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val thumbPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val borderPaint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Both rects stay empty until the first onSizeChanged, so drawing or touching before layout
     * works on zero-sized areas.
     */
    private var hueRect = RectF()
    private var svRect = RectF()

    /**
     * Hue is in degrees, 0 to 360, while saturation and value run from 0 to 1, matching
     * Color.HSVToColor.
     */
    private var hue = 0f
    private var saturation = 1f
    private var value = 1f

    private var colorListener: ((Int) -> Unit)? = null

    init {
        svPaint.style = Paint.Style.FILL
        thumbPaint.style = Paint.Style.STROKE
        thumbPaint.strokeWidth = 4f
        thumbPaint.color = Color.WHITE
        thumbPaint.setShadowLayer(4f, 0f, 0f, Color.BLACK)
        borderPaint.style = Paint.Style.STROKE
        borderPaint.strokeWidth = 2f
        borderPaint.color = Color.GRAY
    }

    /**
     * The horizontal layer fades from white to the fully saturated hue, giving saturation 0 to 1
     * from left to right. The vertical layer goes from transparent to black over it, giving value
     * 1 at the top and 0 at the bottom. The shader is tied to svRect's current coordinates, so it
     * must be rebuilt after any resize or hue change.
     */
    private fun updateSvShader() {
        val baseColor = Color.HSVToColor(floatArrayOf(hue, 1f, 1f))
        val horizontal = LinearGradient(
            svRect.left, svRect.top, svRect.right, svRect.top,
            Color.WHITE, baseColor, Shader.TileMode.CLAMP
        )
        val vertical = LinearGradient(
            svRect.left, svRect.top, svRect.left, svRect.bottom,
            Color.TRANSPARENT, Color.BLACK, Shader.TileMode.CLAMP
        )
        svPaint.shader = ComposeShader(horizontal, vertical, PorterDuff.Mode.SRC_OVER)
    }

    var color: Int
        get() = Color.HSVToColor(floatArrayOf(hue, saturation, value))
        set(newColor) {
            val hsv = FloatArray(3)
            Color.colorToHSV(newColor, hsv)
            hue = hsv[0]
            saturation = hsv[1]
            value = hsv[2]
            updateSvShader()
            invalidate()
        }

    fun setOnColorChangedListener(listener: (Int) -> Unit) {
        colorListener = listener
    }

    override fun onDraw(canvas: Canvas) {

        // 🎨 Draw color field
        canvas.drawRect(svRect, svPaint)

        // ⬜ Border
        canvas.drawRect(svRect, borderPaint)

        // 🌈 Draw hue bar
        canvas.drawRect(hueRect, huePaint)
        canvas.drawRect(hueRect, borderPaint)

        // 🎯 SV Thumb
        val svX = svRect.left + saturation * svRect.width()
        // Value is inverted on the y axis, so value 1 puts the thumb on the top edge and value 0
        // on the bottom edge.
        val svY = svRect.top + (1 - value) * svRect.height()
        canvas.drawCircle(svX, svY, 16f, thumbPaint)

        // 🎚 Hue Thumb
        val hueX = hueRect.left + (hue / 360f) * hueRect.width()
        val hueY = hueRect.centerY()

        // draw a vertical rectangular handle
        val thumbWidth = 12f

        // The handle extends 4 px above and below the bar so it stays visible over the gradient.
        canvas.drawRect(
            hueX - thumbWidth / 2,
            hueRect.top - 4f,
            hueX + thumbWidth / 2,
            hueRect.bottom + 4f,
            thumbPaint
        )
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        val padding = 16f
        val hueHeight = 40f

        // With w = 400 and h = 500, hueRect becomes (16, 444, 384, 484) and svRect becomes (16,
        // 16, 384, 428), so the square fills all the space above the bar.
        hueRect.set(padding, h - hueHeight - padding, w - padding, h - padding)
        svRect.set(padding, padding, w - padding, hueRect.top - padding)

        // Hue gradient
        val hueColors = intArrayOf(
            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED
        )
        val hueShader = LinearGradient(
            hueRect.left, hueRect.top, hueRect.right, hueRect.top,
            hueColors, null, Shader.TileMode.CLAMP
        )
        huePaint.shader = hueShader

        // Initial SV gradient
        updateSvShader()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        val x = event.x
        val y = event.y

        when (event.action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                // During a move, any point more than 10 px below the square counts as a hue drag,
                // even outside the bar. This keeps a drag going after the finger leaves the strip,
                // and the coerceIn clamps keep the results in range.
                if (hueRect.contains(x, y) || (event.action == MotionEvent.ACTION_MOVE && y > svRect.bottom + 10)) {
                    hue = ((x - hueRect.left).coerceIn(0f, hueRect.width()) / hueRect.width()) * 360f
                    updateSvShader()
                    invalidate()
                } else if (svRect.contains(x, y) || (event.action == MotionEvent.ACTION_MOVE && y <= svRect.bottom + 10)) {
                    saturation = ((x - svRect.left).coerceIn(0f, svRect.width()) / svRect.width())
                    value = 1f - ((y - svRect.top).coerceIn(0f, svRect.height()) / svRect.height())
                    // Only saturation and value change here, so the square's shader, which depends
                    // on hue alone, does not need rebuilding.
                    invalidate()
                } else {
                    return true
                }

                colorListener?.invoke(color)
            }
        }
        return true
    }
}
