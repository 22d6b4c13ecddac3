/*
 * Draws a circular gauge: a faint full-circle track plus a coloured arc, starting at the top,
 * whose sweep follows a level from 0 to 1. setLevel clamps and stores the target, and each onDraw
 * moves the shown level part of the way toward it. onDraw keeps scheduling frames while either
 * value is above a small threshold, so the arc glides rather than jumps. The arc colour is also
 * derived from the shown level.
 */
package com.example.prizmwg

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.util.AttributeSet
import android.view.View

class SpeedRingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {
    /**
     * Stroke width is 5 dp converted to pixels.
     */
    private val stroke: Float = resources.displayMetrics.density * 5.0f
    private val bgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        // Semi-transparent white track
        color = 0x1FFFFFFF
        strokeCap = Paint.Cap.ROUND
    }
    private val fgPaint: Paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = stroke
        strokeCap = Paint.Cap.ROUND
    }
    private val rect: RectF = RectF()
    private var level: Float = 0.0f
    private var smoothLevel: Float = 0.0f

    fun setLevel(newLevel: Float) {
        // Out-of-range input is clamped, e.g. 1.3 becomes 1.0 and -0.2 becomes 0.0.
        level = newLevel.coerceIn(0.0f, 1.0f)
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Ease the displayed level towards the target and keep animating while visible
        smoothLevel += (level - smoothLevel) * 0.15f
        // A steady non-zero level keeps this requesting frames indefinitely.
        if (level > 0.01f || smoothLevel > 0.01f) {
            postInvalidateOnAnimation()
        }
        // Insets by half the stroke plus 1 dp so the rounded stroke stays inside the view bounds.
        val half: Float = (stroke / 2.0f) + resources.displayMetrics.density
        rect.set(half, half, width.toFloat() - half, height.toFloat() - half)
        canvas.drawArc(rect, 0.0f, 360.0f, false, bgPaint)
        if (smoothLevel > 0.005f) {
            val t: Float = smoothLevel
            // Blend the arc colour according to the current level
            val red: Int = (124.0f - 72.0f * t).toInt()
            val green: Int = (111.0f + 100.0f * t).toInt()
            val blue: Int = (240.0f - 87.0f * t).toInt()
            fgPaint.color = Color.rgb(red, green, blue)
            // Starting at -90 degrees puts zero at the top; a level of 0.5 sweeps 180 degrees
            // clockwise.
            canvas.drawArc(rect, -90.0f, Math.min(smoothLevel, 1.0f) * 360.0f, false, fgPaint)
        }
    }
}
