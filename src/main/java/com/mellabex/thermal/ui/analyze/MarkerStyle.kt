package com.mellabex.thermal.ui.analyze

/**
 * Pixel metrics for drawing markers onto an image.
 *
 * Sized by the image width: everything scales linearly off a 320px reference.
 */
internal class MarkerStyle(imageW: Int) {
    /**
     * A 640px-wide image gives scale 2, so dotR is 5.2px; width 0 zeroes everything.
     */
    val scale = imageW / 320f
    val dotR    = 2.6f * scale      // dot radius
    val ringR   = 5.5f * scale      // ring radius
    val ringW   = 1.4f * scale      // ring stroke width
    val textSize = 9f   * scale
    val gap     = 7f    * scale
}
