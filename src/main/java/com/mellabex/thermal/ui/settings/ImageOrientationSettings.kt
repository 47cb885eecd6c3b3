package com.mellabex.thermal.ui.settings

import android.content.Context
import com.mellabex.thermal.ui.live.LiveViewModel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The image settings that the live view follows at once; AppSettings publishes every change here. */
object ImageOrientationSettings {
    data class State(
        val rotateDeg: Int = 0,
        val flipH: Boolean = false,
        val flipV: Boolean = false,
        val paletteIndex: Int = 2,
        val traceMode: LiveViewModel.TraceMode = LiveViewModel.TraceMode.BOTH,
        val enhanceLevel: Int = 0,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /** A value that is not given keeps the current one. */
    fun publish(
        rot: Int, flipH: Boolean, flipV: Boolean, paletteIndex: Int? = null,
        traceMode: LiveViewModel.TraceMode? = null, enhanceLevel: Int? = null,
    ) {
        val s = _state.value
        _state.value = State(rot, flipH, flipV, paletteIndex ?: s.paletteIndex, traceMode ?: s.traceMode, enhanceLevel ?: s.enhanceLevel)
    }

    /** Pushes the stored values: AppSettings publishes them all when it is created. */
    fun publishFrom(context: Context) {
        AppSettings(context)
    }
}
