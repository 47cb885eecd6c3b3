package com.mellabex.thermal.ui.live

import android.view.TextureView
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

// Picture-in-picture overlay: the camera preview box that is placed by drag and
// toggled or resized by tap.
@Composable
private fun PipOverlay(
    state: LiveViewModel.LiveState,
    vm: LiveViewModel,
    viewport: IntSize,
    onEngine: (PipCameraEngine) -> Unit,
) {
    val density = LocalDensity.current
    val context = LocalContext.current
    // The engine is created once per composition and holds the application context, not the
    // Activity, so it does not keep the screen alive.
    val engine = remember { PipCameraEngine(context.applicationContext) }
    LaunchedEffect(Unit) { onEngine(engine) }
    // The engine is released when the overlay leaves composition.
    DisposableEffect(engine) { onDispose { engine.release() } }

    val widthDp = LiveViewModel.PIP_WIDTHS_DP[state.pipSizeIndex.coerceIn(0, 2)]
    // Height is 4:3 to the width; 160 dp wide gives 120 dp tall.
    val heightDp = widthDp * 3 / 4
    // The overlay is kept between the top and bottom UI bars.
    val top = vm.uiTopPx
    // Keeps the vertical span at least 1 px, even when the bars overlap.
    val bottom = (viewport.height - vm.uiBottomPx).coerceAtLeast(top + 1f)
    // The floor of 1 keeps the drag divisor positive when the box is wider than the viewport.
    val maxPx = (viewport.width - widthDp * density.density).coerceAtLeast(1f)
    val maxPy = (bottom - top - heightDp * density.density).coerceAtLeast(1f)
    val marginPx = 32 * density.density
    val xPx = vm.state.value.pipXf * (maxPx - marginPx)
    val yPx = top + vm.state.value.pipYf * maxPy

    Box(
        modifier = Modifier
            .offset((xPx / density.density).dp, (yPx / density.density).dp)
            .size(widthDp.dp, heightDp.dp)
            .border(2.dp, Color.White, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(state.pipSizeIndex) {
                detectDragGestures { change, drag ->
                    change.consume()
                    // Reads the latest position on each drag event, because values captured when
                    // the gesture began go stale.
                    val s = vm.state.value
                    // Pixel drag becomes a fraction of the travel range: with 400 px of travel, a
                    // 40 px drag adds 0.1. The result is clamped to 0..1.
                    val nx = (s.pipXf + drag.x / (maxPx - marginPx).coerceAtLeast(1f)).coerceIn(0f, 1f)
                    val ny = (s.pipYf + drag.y / maxPy).coerceIn(0f, 1f)
                    vm.setPipPos(nx, ny)
                }
            }
            // Single tap cycles the size; double tap toggles the overlay.
            .pointerInput(state.pipSizeIndex) {
                // With onDoubleTap set, a single tap fires only after the double-tap timeout
                // passes.
                detectTapGestures(
                    onTap = { vm.cyclePipSize() },
                    onDoubleTap = { vm.togglePip() },
                )
            },
    ) {
        // The engine listens on the TextureView's surface and is attached to it.
        AndroidView(
            modifier = Modifier.fillMaxSize(),
            factory = { ctx ->
                TextureView(ctx).also { tv -> tv.surfaceTextureListener = engine; engine.attach(tv) }
            },
        )
    }
}
