/*
 * Opens a viewer that holds its own view model. It connects on entry and closes through onClose
 * when the view model reports a disconnect or the user leaves. A SurfaceView hosts the renderer,
 * and the measured size of the view and the height of the top bar are written into the view model
 * for it to use. The top bar cycles the palette and zoom, toggles max tracing and requests FFC.
 */
package com.mellabex.thermal.ui.remote

import android.app.Application
import android.view.SurfaceView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.ui.UiInsets

/** 远程观看：连接主机，在 SurfaceView 上由 RemoteRendererHost 渲染，顶部为控制条。 */
@Composable
fun RemoteViewerScreen(host: String, port: Int, onClose: (reason: String) -> Unit) {
    // The view model lives as long as this screen: leaving the viewer clears it, which ends its
    // connection and temperature poll, and each opening starts fresh.
    val app = LocalContext.current.applicationContext as Application
    // This private store is remembered across recompositions, so every recomposition gets the same
    // view model.
    val owner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
    // Clearing the store on dispose calls the view model's onCleared.
    DisposableEffect(owner) { onDispose { owner.viewModelStore.clear() } }
    // The Android factory supplies the Application that the view model's constructor takes.
    val vm: RemoteViewerViewModel = viewModel(owner, factory = ViewModelProvider.AndroidViewModelFactory.getInstance(app))
    val state by vm.state.collectAsState()
    // This is keyed on host and port, so a change of either connects again.
    LaunchedEffect(host, port) { vm.connect(host, port) }
    // A lost or busy host closes the viewer with the view model's notice.
    LaunchedEffect(vm) { vm.disconnected.collect { onClose(it) } }
    // Back closes the viewer with a fixed notice instead of popping directly.
    BackHandler(true) { onClose("已退出远程查看") }

    Box(Modifier.fillMaxSize()) {
        // The factory runs once, creating the SurfaceView and attaching the renderer to it and the
        // view model.
        AndroidView(
            factory = { ctx -> SurfaceView(ctx).also { RemoteRendererHost(it, vm).attach() } },
            modifier = Modifier.fillMaxSize().onSizeChanged {
                // Each size change is copied into the view model, so rendering always uses the
                // current view size.
                vm.uiViewW = it.width.toFloat()
                vm.uiViewH = it.height.toFloat()
                // The bottom bar lies over the viewer.
                vm.uiBottomPx = UiInsets.navPx.toFloat()
            },
        )
        // The bar's measured height becomes uiTopPx, which keeps the image below the bar.
        Surface(
            Modifier.align(Alignment.TopCenter).fillMaxWidth().onSizeChanged { vm.uiTopPx = it.height.toFloat() },
            color = MaterialTheme.colorScheme.surfaceVariant,
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                TextButton(onClick = { onClose("已退出远程查看") }) { Text("‹ 返回") }
                // The palette index advances modulo the number of names, wrapping from 11 back to
                // 0.
                TextButton(onClick = { vm.setPalette((state.paletteIndex + 1) % Palettes.NAMES.size) }) { Text(Palettes.NAMES[state.paletteIndex]) }
                // Zoom steps 1→2→3→4 and then back to 1.
                TextButton(onClick = { vm.setZoom(state.zoom % 4 + 1) }) { Text("${state.zoom}×") }
                TextButton(onClick = { vm.toggleMaxTrace() }) { Text(if (state.maxTraceOn) "追踪·开" else "追踪") }
                TextButton(onClick = { vm.requestFfc() }) { Text("FFC") }
            }
        }
        // This placeholder shows until the first frame arrives, and its text depends on whether
        // the connection is up.
        if (state.frames == 0) Text(
            if (state.connected) "已连接 ${state.host}，等待画面…" else "正在连接 $host:$port…",
            Modifier.align(Alignment.Center).padding(16.dp),
            color = Color.White,
        )
    }
}
