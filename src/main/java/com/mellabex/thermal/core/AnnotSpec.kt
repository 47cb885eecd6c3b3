package com.mellabex.thermal.core

/** Placement of the temperature labels that MarkerPainter draws beside its crosshairs. */
object AnnotSpec {
    /** Crosshair half-size (4.2 square + 3 arm) plus a gap, in image units. */
    private const val CLEARANCE = 8.2f

    /**
     * Top-left corner {left, top} of a [boxW]×[boxH] label for a mark at ([x], [y]): right of the
     * crosshair, else left, below or above it, taking the first place that lies inside the
     * [imgW]×[imgH] image and overlaps none of [placedBoxes] ({x, y, w, h}); when none is free,
     * the first place that fits, clamped into the image.
     */
    fun placeLabel(
        x: Float, y: Float, boxW: Float, boxH: Float,
        imgW: Float, imgH: Float, unitsToPx: Float,
        placedBoxes: List<FloatArray>,
    ): FloatArray {
        val c = CLEARANCE * unitsToPx
        val candidates = listOf(
            floatArrayOf(x + c, y - boxH / 2f),
            floatArrayOf(x - c - boxW, y - boxH / 2f),
            floatArrayOf(x - boxW / 2f, y + c),
            floatArrayOf(x - boxW / 2f, y - c - boxH),
        )
        fun inside(p: FloatArray) = p[0] >= 0f && p[1] >= 0f && p[0] + boxW <= imgW && p[1] + boxH <= imgH
        fun free(p: FloatArray) = placedBoxes.none { b ->
            p[0] < b[0] + b[2] && b[0] < p[0] + boxW && p[1] < b[1] + b[3] && b[1] < p[1] + boxH
        }
        val best = candidates.firstOrNull { inside(it) && free(it) }
            ?: candidates.firstOrNull { inside(it) } ?: candidates[0]
        return floatArrayOf(
            best[0].coerceIn(0f, (imgW - boxW).coerceAtLeast(0f)),
            best[1].coerceIn(0f, (imgH - boxH).coerceAtLeast(0f)),
        )
    }
}
