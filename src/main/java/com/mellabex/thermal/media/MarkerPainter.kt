package com.mellabex.thermal.media

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import com.mellabex.thermal.core.AnnotSpec

/**
 * Draws spot marks (crosshair + temperature label) onto a canvas. Coordinates are in
 * image units; every size scales by one `imageUnitsToPixels` factor. NO Canvas.scale
 * is used — sizes are transformed via coordinate multiplication.
 */
object MarkerPainter {

    /** A pre-positioned spot mark: image-unit centre + label + temp + optional tint. */
    data class Mark(val x: Float, val y: Float, val label: String, val tempC: Float, val tint: Int? = null) {
        /** A mark at a whole sensor pixel. */
        constructor(x: Int, y: Int, label: String, tempC: Float, tint: Int? = null) : this(x.toFloat(), y.toFloat(), label, tempC, tint)
    }

    /**
     * Paint the crosshairs + `label T.T℃` onto [canvas], in image units scaled by
     * [imageUnitsToPixels] (one scalar), with labels placed inside an [imgW]×[imgH] image box
     * by [AnnotSpec.placeLabel]. [textRotationDeg] rotates the label and its leader line
     * about the mark centre (0 = upright).
     */
    fun draw(
        canvas: Canvas,
        marks: List<Mark>,
        imgW: Float,
        imgH: Float,
        imageUnitsToPixels: Float,
        textRotationDeg: Float = 0f,
    ) {
        if (marks.isEmpty()) return
        /**
         * Every size is in image units times one factor, e.g. factor 3 gives a 3 px stroke and
         * 28.5 px text.
         */
        fun px(v: Float) = v * imageUnitsToPixels
        val bold = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
        val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = px(1f)
            strokeCap = Paint.Cap.BUTT
            color = Color.WHITE
        }
        val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.WHITE
            textSize = px(9.5f)
            typeface = bold
        }
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = px(1.1f)
            strokeJoin = Paint.Join.ROUND
            color = Color.BLACK
            textSize = px(9.5f)
            typeface = bold
        }
        val pad = px(1.5f)   // inner margin of the text box
        // Every placed box is collected so the next label avoids it.
        val drawnBoxes = ArrayList<FloatArray>(marks.size)
        // Crosshair, leader line and label text take the mark's tint; untinted marks are white.
        for (m in marks) {
            val col = m.tint ?: Color.WHITE
            stroke.color = col

            // Centre square with four arms outside it.
            val mh = px(4.2f); val arm = px(3f)
            // Square half-size 4.2 plus 3-unit arms makes the crosshair 14.4 image units across.
            canvas.drawRect(m.x - mh, m.y - mh, m.x + mh, m.y + mh, stroke)
            canvas.drawLine(m.x - mh - arm, m.y, m.x - mh, m.y, stroke)
            canvas.drawLine(m.x + mh, m.y, m.x + mh + arm, m.y, stroke)
            canvas.drawLine(m.x, m.y - mh - arm, m.x, m.y - mh, stroke)
            canvas.drawLine(m.x, m.y + mh, m.x, m.y + mh + arm, stroke)
            val spot = if (m.label.isNotEmpty()) "${m.label} " else ""
            // `String.format` uses the default locale, so the decimal separator follows the
            // device.
            val full = spot + String.format("%.1f℃", m.tempC)

            val tw = text.measureText(full)
            val fm = text.fontMetrics
            val boxW = tw + pad * 2f
            // `ascent` is negative, so `descent - ascent` is the full line height; pad is added on
            // both sides.
            val boxH = (fm.descent - fm.ascent) + pad * 2f

            // Place the label clear of already-drawn labels; see [AnnotSpec.placeLabel].
            val p = AnnotSpec.placeLabel(m.x, m.y, boxW, boxH, imgW, imgH, imageUnitsToPixels, drawnBoxes)
            // The box is recorded right after placement so later marks in this call avoid it; `p`
            // is its top-left corner.
            drawnBoxes.add(floatArrayOf(p[0], p[1], boxW, boxH))

            // Save and restore keep the rotation local to this mark.
            canvas.save()
            if (textRotationDeg != 0f) canvas.rotate(textRotationDeg, m.x, m.y)
            // Leader from the crosshair arm to the box's near edge, at the label's vertical centre.
            val cy = p[1] + boxH / 2f
            // A box to the right is joined from the right arm's end to its left edge; otherwise
            // from the left arm's end to its right edge.
            if (p[0] > m.x) canvas.drawLine(m.x + mh + arm, m.y, p[0], cy, stroke)
            else canvas.drawLine(m.x - mh - arm, m.y, p[0] + boxW, cy, stroke)
            // Subtracting the negative ascent puts the glyph tops `pad` below the box top.
            val ty = p[1] + pad - fm.ascent   // text baseline inside the box
            // Black glyph halo under the tinted text.
            outline.color = Color.BLACK
            // The black stroke is drawn first so the fill covers its inner half, leaving only a
            // rim.
            canvas.drawText(full, p[0] + pad, ty, outline)
            text.color = col
            canvas.drawText(full, p[0] + pad, ty, text)
            canvas.restore()
        }
    }

    /** Draws with the bitmap size as the image box. */
    fun drawOn(canvas: Canvas, marks: List<Mark>, bitmapW: Int, bitmapH: Int, renderScale: Float) =
        draw(canvas, marks, bitmapW.toFloat(), bitmapH.toFloat(), renderScale)
}
