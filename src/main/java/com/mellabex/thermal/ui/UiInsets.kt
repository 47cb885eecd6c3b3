package com.mellabex.thermal.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Keeps the bottom navigation area's height (px) in one place for every screen that needs it.
 *
 * - Starts at 0: until it is measured, no room is added.
 */
object UiInsets {
    /**
     * This is snapshot state, so every Compose reader recomposes when it changes.
     */
    var navPx by mutableStateOf(0)
}
