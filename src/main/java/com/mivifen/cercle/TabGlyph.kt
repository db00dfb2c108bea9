/*
 * Draws one of several stroked line icons, chosen by the kind string, in a square box of 24 units
 * that is scaled to fit and centred inside the drawable's bounds. Each draw saves the canvas,
 * translates and then scales it, strokes that kind's shapes, and then restores both the paint
 * width and the canvas. A single paint is shared by every draw and also holds the alpha and colour
 * filter set through the Drawable callbacks. Any kind not matched below gets the profile icon.
 */
package com.mivifen.cercle

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable

// Bottom-tab glyph — 24 px line icons at uniform 1.7 stroke weight.
class TabGlyph(
    private val kind: String,
    color: Int,
    density: Float,
    private val size: Int = -1, // -1 → no intrinsic size, use bounds
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        this.color = color
        style = Paint.Style.STROKE
        strokeWidth = 1.7f * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    /**
     * With the default of -1, the drawable reports no intrinsic size, so its size comes only from
     * the bounds it is given.
     */
    override fun getIntrinsicWidth(): Int = size
    override fun getIntrinsicHeight(): Int = size

    override fun draw(c: Canvas) {
        // The smaller side sets the scale. For example, 48×60 bounds give s = 2, so the 48×48 box
        // is placed 0 from the left and 6 from the top.
        val s = minOf(bounds.width(), bounds.height()) / 24f
        // Empty or zero-sized bounds draw nothing, which also avoids dividing the stroke width by
        // zero.
        if (s <= 0f) return
        c.save()
        c.translate(
            bounds.left + (bounds.width() - 24 * s) / 2f,
            bounds.top + (bounds.height() - 24 * s) / 2f,
        )
        c.scale(s, s)
        // In glyph space we scale via the canvas matrix, so compensate by
        // dividing the stroke width.
        val origWidth = paint.strokeWidth
        // Example: at density 2 the stroke is 3.4 px, and with s = 2 it becomes 1.7 units, which
        // the scale turns back into 3.4 px on screen.
        paint.strokeWidth = origWidth / s
        when (kind) {
            // Réseau — two figures: heads + half-arc shoulders
            "reseau" -> {
                c.drawCircle(9f, 9f, 3.2f, paint)
                // A start of 180° and a sweep of 180° stroke only the upper half of the oval, from
                // y 14 down to its centre at y 20.
                c.drawArc(RectF(3f, 14f, 15f, 26f), 180f, 180f, false, paint)
                c.drawCircle(17f, 10f, 2.4f, paint)
                c.drawArc(RectF(14.5f, 15f, 22f, 24f), 215f, 145f, false, paint)
            }
            // Search — magnifier lens + handle
            "search" -> {
                c.drawCircle(10.5f, 10.5f, 5.5f, paint)
                c.drawLine(14.8f, 14.8f, 19.5f, 19.5f, paint)
            }
            "fil" -> {
                c.drawRoundRect(RectF(4f, 4.5f, 20f, 19.5f), 2.5f, 2.5f, paint)
                c.drawLine(7.5f, 9f, 16.5f, 9f, paint)
                c.drawLine(7.5f, 12.5f, 16.5f, 12.5f, paint)
                c.drawLine(7.5f, 16f, 13f, 16f, paint)
            }
            // Out — diagonal arrow pointing up-right
            "out" -> {
                c.drawLine(7.5f, 16.5f, 16.5f, 7.5f, paint)
                val arrow = Path().apply {
                    moveTo(9.5f, 7.5f)
                    lineTo(16.5f, 7.5f)
                    lineTo(16.5f, 14.5f)
                }
                c.drawPath(arrow, paint)
            }
            // Chevron right
            "chev" -> {
                val p = Path().apply {
                    moveTo(9.5f, 6f)
                    lineTo(15.5f, 12f)
                    lineTo(9.5f, 18f)
                }
                c.drawPath(p, paint)
            }
            // Text — three text lines
            "text" -> {
                c.drawLine(5f, 7.5f, 19f, 7.5f, paint)
                c.drawLine(5f, 12f, 19f, 12f, paint)
                c.drawLine(5f, 16.5f, 13f, 16.5f, paint)
            }
            // Photo — picture frame with mountain ridgeline + sun dot
            "photo" -> {
                c.drawRoundRect(RectF(3.5f, 5.5f, 20.5f, 18.5f), 2.5f, 2.5f, paint)
                c.drawCircle(8.5f, 10f, 1.5f, paint) // sun
                val ridge = Path().apply {
                    moveTo(4.5f, 17f)
                    lineTo(10f, 12.5f)
                    lineTo(13.5f, 15.5f)
                    lineTo(16f, 13.5f)
                    lineTo(19.5f, 16.5f)
                }
                c.drawPath(ridge, paint)
            }
            // Déposer — circle with plus
            "deposer" -> {
                c.drawCircle(12f, 12f, 8.5f, paint)
                c.drawLine(12f, 8f, 12f, 16f, paint)
                c.drawLine(8f, 12f, 16f, 12f, paint)
            }
            // Profil — circle head + half-arc shoulders (default)
            else -> {
                c.drawCircle(12f, 8.5f, 3.6f, paint)
                // Only the top half is drawn, from y 14.5 to the oval's centre at y 21.5, so the
                // part of the oval beyond the 24-unit box is never stroked.
                c.drawArc(RectF(5f, 14.5f, 19f, 28.5f), 180f, 180f, false, paint)
            }
        }
        // This resets the shared paint; without it, the next draw would divide an already divided
        // width.
        paint.strokeWidth = origWidth
        c.restore()
    }

    /**
     * Alpha and the colour filter are stored on the shared paint, so they apply to every stroke on
     * the next draw.
     */
    override fun setAlpha(alpha: Int) { paint.alpha = alpha }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    /**
     * The result is reported as translucent because only thin strokes are painted and the rest of
     * the bounds stays transparent.
     */
    @Deprecated("Deprecated in Java")
    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
