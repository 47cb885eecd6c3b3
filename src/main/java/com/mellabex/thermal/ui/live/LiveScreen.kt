/*
 * Shows the live thermal image with its controls drawn on top: a full-screen SurfaceView fed by
 * LiveRenderer, a tap layer, status text and short toasts, a top tool bar, an optional camera
 * picture-in-picture box, a bottom shutter row and a palette picker. LiveViewModel.state is
 * collected as Compose state to drive what is drawn, and every button calls a method on the view
 * model. Measured layout values flow the other way into plain vm fields: uiTopPx, uiBottomPx,
 * uiViewW and uiViewH. PipOverlay reads uiTopPx and uiBottomPx to keep the box between the bars.
 * Controls are counter-rotated by the device angle so their labels stay upright while the layout
 * itself stays fixed.
 */
package com.mellabex.thermal.ui.live

import android.Manifest
import android.content.pm.PackageManager
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.mellabex.thermal.R
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.media.DebugLog
import com.mellabex.thermal.ui.DeviceOrientation
import com.mellabex.thermal.ui.UiInsets
import com.mellabex.thermal.ui.settings.ImageOrientationSettings
import kotlinx.coroutines.delay
import android.view.SurfaceView
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.AlertDialog
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import android.view.TextureView
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity

// Statuses shown as a short-lived toast above the shutter row
private val LIVE_ACTION_STATUSES = setOf("saved", "save_fail", "rec_done", "rec_fail", "rec_save_fail")

/**
 * The default vm comes from viewModel(), scoped to the current ViewModelStoreOwner, and
 * onOpenGallery defaults to doing nothing.
 */
@Composable
fun LiveScreen(
    vm: LiveViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    onOpenGallery: () -> Unit = {}
) {
    // Every state.x read below reflects the latest LiveState emitted by the view model and
    // recomposes when it changes.
    val state by vm.state.collectAsState()
    val context = LocalContext.current
    // phi is the device angle in degrees; each control applies rotationZ = -phi so its icon and
    // label turn against the device and stay readable.
    val phi by DeviceOrientation.deg.collectAsState()
    // Pixels per dp, used to turn pixel insets into dp; navPx 126 at density 3.0 gives 42.dp.
    val density = LocalDensity.current.density
    var showPalette by remember { mutableStateOf(false) }
    var navPx by remember { mutableStateOf(UiInsets.navPx) }
    // Stays 0 until the bottom row is first measured, so uiBottomPx starts out as navPx alone.
    var shutterPx by remember { mutableStateOf(0) }
    // Holds the engine that PipOverlay reports, so the lifecycle observer below can release the
    // camera.
    var pipEngine by remember { mutableStateOf<PipCameraEngine?>(null) }
    // IntSize.Zero until the root Box is first laid out; PipOverlay uses it to bound the box
    // position.
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }

    // The callback toggles PiP only when the permission is granted; a denial is logged and PiP
    // stays off.
    val openPipCam = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) vm.togglePip()
        else DebugLog.log("pip", "camera permission denied by user")
    }

    // Keyed on Unit, so it runs once when the screen enters composition and is cancelled when it
    // leaves, which ends the polling loop. connect runs first, then uiBottomPx is seeded, the
    // orientation settings are published and the temperature loop is started.
    LaunchedEffect(Unit) {
        vm.connect()
        vm.uiBottomPx = navPx + shutterPx
        ImageOrientationSettings.publishFrom(context)
        vm.startTemperatureLoop()
        // Poll the navigation inset
        while (true) { delay(400); navPx = UiInsets.navPx; vm.uiBottomPx = navPx + shutterPx }
    }

    // settings is delegated from ImageOrientationSettings.state.
    val settings by ImageOrientationSettings.state.collectAsState()
    // Re-runs whenever the settings value changes and copies rotation, flips, trace mode and
    // enhance level into the vm before the palette check.
    LaunchedEffect(settings) {
        vm.userRotateDeg = settings.rotateDeg
        vm.flipH = settings.flipH
        vm.flipV = settings.flipV
        vm.setTraceMode(settings.traceMode)
        vm.applyEnhanceLevel(settings.enhanceLevel)
        // Only re-apply the palette when it differs from the one currently in use.
        if (vm.state.value.paletteIndex != settings.paletteIndex) {
            vm.setPalette(settings.paletteIndex)
        }
    }

    // The effect below is keyed on this owner, so a new owner disposes the old observer and
    // registers a fresh one.
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // pipEngine is null until PipOverlay reports an engine, and the safe call then makes release a
    // no-op. ON_STOP releases and clears it; dispose releases what is left.
    DisposableEffect(lifecycleOwner) {
        // Stop the PiP camera when the screen leaves the foreground
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pipEngine?.release()
                pipEngine = null
            }
        }
        // Registered once per effect run and removed again in onDispose, so the observer does not
        // outlive the screen.
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            pipEngine?.release()
        }
    }

    // Turning PiP off needs no check. Turning it on toggles at once if CAMERA is already granted;
    // otherwise the launcher asks, and its callback does the toggle.
    fun togglePipOrRequestPermission() {
        if (state.pipOn) {
            vm.togglePip()
        } else {
            val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (ok) vm.togglePip()
            else openPipCam.launch(Manifest.permission.CAMERA)
        }
    }
    // Keeps uiBottomPx equal to the nav inset plus the row height; navPx 126 and a 180 px row give
    // 306.
    fun onShutterSizeChanged(size: IntSize) {
        shutterPx = size.height
        vm.uiBottomPx = navPx + shutterPx
    }

    // Children are stacked in order, with later ones drawn on top: surface, tap layer, status
    // text, toast, top bar, PiP box, shutter row.
    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { viewportSize = it }
    ) {
        AndroidSurface(vm)
        // Full-screen tap layer; taps are passed on in view coordinates
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // size here is the tap layer's own pixel size, which is the full screen
                    // because of fillMaxSize. The vm gets both the tap point and those extents so
                    // it can map the tap onto the image.
                    detectTapGestures { offset ->
                        vm.tapImage(offset.x, offset.y, size.width.toFloat(), size.height.toFloat())
                    }
                }
        )

        // The centred message appears while disconnected, or when connected but the status is
        // no_stream_data.
        if (!state.connected || state.status == "no_stream_data") {
            Text(statusText(state), color = Color.White, modifier = Modifier.align(Alignment.Center).graphicsLayer { rotationZ = -phi.toFloat() }.padding(16.dp))
        }

        // The toast appears only while connected and the status is one of the action results; its
        // bottom padding is the nav inset in dp plus 96.dp, which puts it above the shutter row.
        if (state.connected && state.status in LIVE_ACTION_STATUSES) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomCenter)
                    .padding(bottom = (navPx / density).dp + 96.dp)
                    .graphicsLayer { rotationZ = -phi.toFloat() },
                shape = RoundedCornerShape(8.dp),
                color = MaterialTheme.colorScheme.inverseSurface
            ) {
                Text(
                    statusText(state),
                    modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
                    color = MaterialTheme.colorScheme.inverseOnSurface,
                    style = MaterialTheme.typography.labelSmall
                )
            }
            // Clear the toast after a short while
            LaunchedEffect(state.status) {
                // Keyed on the status, so a new action status restarts the 2.5 s timer. If the
                // status leaves the set first, this block leaves composition and the effect is
                // cancelled before it clears anything.
                delay(2500)
                vm.clearTransientStatus()
            }
        }

        // Top tool bar
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .onSizeChanged { vm.uiTopPx = it.height }
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // The Surface above measures its height outside windowInsetsPadding, so uiTopPx
            // gets the bar height plus the top inset.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Each of the five tool boxes has weight(1f), so the row splits its width equally;
                // the rotation is on the Box so the icon and label turn together.
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        Modifier.clickable { vm.triggerFfc() }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Tapping this column calls vm.triggerFfc; nothing else on screen changes
                        // directly.
                        Icon(painterResource(R.drawable.ic_ffc), contentDescription = "FFC 快门校正")
                        Text("FFC", style = MaterialTheme.typography.labelSmall)
                    }
                }
                // The click reads vm.state.value instead of the collected state so it uses the
                // newest zoom; zoom % 4 + 1 maps 1→2, 2→3, 3→4 and 4→1.
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    // Cycles zoom 1..4
                    Column(
                        Modifier.clickable { vm.setZoom(vm.state.value.zoom % 4 + 1) }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(painterResource(R.drawable.ic_zoom), contentDescription = "数码变倍")
                        Text("${state.zoom}×", style = MaterialTheme.typography.labelSmall)
                    }
                }
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    // The vm decides the next trace mode; the label and tint below follow whatever
                    // mode comes back in state.
                    Column(
                        Modifier.clickable { vm.toggleMaxTrace() }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Any mode other than NONE counts as tracing, and then both the icon tint
                        // and the label use the primary colour.
                        val tracing = state.traceMode != LiveViewModel.TraceMode.NONE
                        Icon(
                            painterResource(R.drawable.ic_target),
                            contentDescription = "追踪",
                            tint = if (tracing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        // The when covers all four TraceMode values, so each mode has its own
                        // label.
                        Text(
                            when (state.traceMode) {
                                LiveViewModel.TraceMode.MAX -> "追高"
                                LiveViewModel.TraceMode.MIN -> "追低"
                                LiveViewModel.TraceMode.BOTH -> "追高·低"
                                LiveViewModel.TraceMode.NONE -> "追踪"
                            },
                            color = if (tracing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        Modifier.clickable { showPalette = true }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(painterResource(R.drawable.ic_palette), contentDescription = "调色板")
                        // The name is looked up directly by paletteIndex, so the index has to lie
                        // within Palettes.NAMES.
                        Text(Palettes.NAMES[state.paletteIndex], style = MaterialTheme.typography.labelSmall)
                    }
                }
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    // Turning PiP on needs the camera permission
                    Column(
                        Modifier.clickable { togglePipOrRequestPermission() }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Read from the collected state, so the tint and label switch as soon as
                        // the vm flips pipOn.
                        val pipOn = state.pipOn
                        Icon(
                            painterResource(R.drawable.ic_pip),
                            contentDescription = "画中画",
                            tint = if (pipOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
                        Text(
                            if (pipOn) "画中画·开" else "画中画",
                            color = if (pipOn) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.labelSmall
                        )
                    }
                }
            }
        }

        // Composed only while pipOn is true. Turning PiP off removes the overlay, and its
        // DisposableEffect releases the engine; the callback stores the engine in pipEngine.
        if (state.pipOn) {
            PipOverlay(state, vm, viewportSize) { pipEngine = it }
        }

        // Bottom shutter row, lifted above the navigation bar
        val recording = state.status == "recording"
        // offset moves the row up by the nav inset without changing its measured size, so
        // onSizeChanged reports the row height alone.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .offset(y = -(navPx / density).dp)
                .onSizeChanged {
                    onShutterSizeChanged(it)
                }
                .fillMaxWidth()
                .padding(vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(44.dp, Alignment.CenterHorizontally),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Column(
                Modifier.graphicsLayer { rotationZ = -phi.toFloat() },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // A translucent white circle that opens the gallery through the caller's callback.
                Box(
                    Modifier
                        .size(42.dp)
                        .background(Color(0x59FFFFFF), CircleShape)
                        .clickable { onOpenGallery() },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(R.drawable.ic_gallery), contentDescription = null, tint = Color.White)
                }
                Text("相册", color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
            Column(
                Modifier.graphicsLayer { rotationZ = -phi.toFloat() },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // border, then padding, then background draws a white ring with a filled white
                // disc inset 5.dp inside it; a tap calls capturePhoto with the context.
                Box(
                    Modifier
                        .size(60.dp)
                        .border(4.dp, Color.White, CircleShape)
                        .padding(5.dp)
                        .background(Color.White, CircleShape)
                        .clickable { vm.capturePhoto(context) }
                )
                Text("拍照", color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
            Column(
                Modifier.graphicsLayer { rotationZ = -phi.toFloat() },
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // recording is derived only from status == "recording", so the square or dot
                // follows whatever status the vm publishes after toggleRecording.
                Box(
                    Modifier
                        .size(42.dp)
                        .border(3.dp, Color(0xFFFF5252), CircleShape)
                        .clickable { vm.toggleRecording(context) },
                    contentAlignment = Alignment.Center
                ) {
                    // Square while recording, dot otherwise
                    if (recording) {
                        Box(Modifier.size(16.dp).background(Color(0xFFFF5252), RoundedCornerShape(3.dp)))
                    } else {
                        Box(Modifier.size(19.dp).background(Color(0xFFFF5252), CircleShape))
                    }
                }
                Text(if (recording) "停止" else "录像", color = Color.White, style = MaterialTheme.typography.labelSmall)
            }
        }
    }

    // Drawn outside the root Box; choosing a palette sets it and closes the dialog, while
    // dismissing only closes it.
    if (showPalette) {
        PaletteDialog(
            state.paletteIndex,
            { vm.setPalette(it); showPalette = false },
            { showPalette = false }
        )
    }
}

// 状态码 → 显示文本；未知状态按异常/连接中处理，超过 30 字截断
private fun statusText(state: LiveViewModel.LiveState): String = when (state.status) {
    "rec_save_fail" -> "录像保存失败（查看调试日志）"
    "no_handshake" -> "相机无应答，请拔插热像仪重试"
    "no_stream_data" -> "已连接但无数据流（10秒），日志已记录"
    "rec_done" -> "录像已保存到相册（DCIM/MAG160C）"
    "rec_fail" -> "录像启动失败（查看调试日志）"
    "no_permission" -> "USB权限未授予"
    "saved" -> "已保存到相册（DCIM/MAG160C）"
    "ddt_fail" -> "标定文件加载失败"
    "save_fail" -> "照片保存失败（查看调试日志）"
    "no_device" -> "未检测到热像仪，请插入MAG160C"
    "no_endpoints" -> "未找到数据端点（查看调试日志）"
    "recording" -> "录像中…"
    "open_fail" -> "USB打开失败（查看调试日志）"
    "connect_fail" -> "连接流程异常（查看调试日志）"
    else -> {
        // A status starting with "exception:" shows the text after the prefix behind a failure
        // label; any other unknown status shows the connecting text.
        var text = if (state.status.startsWith("exception:"))
            "异常：" + state.status.removePrefix("exception:")
        else "连接中…"
        // Counts UTF-16 chars including the label prefix; a 40-char text becomes its first 30
        // chars plus an ellipsis, 31 in all.
        if (text.length > 30) {
            text = text.take(30) + "…"
        }
        text
    }
}

@Composable
private fun PaletteDialog(current: Int, onSelect: (Int) -> Unit, onDismiss: () -> Unit) {
    // confirmButton is empty, so the dialog closes only by picking a cell or by dismissing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        title = { Text(stringResource(R.string.palette)) },
        text = {
            // 12 种色板，3 列网格
            LazyVerticalGrid(columns = GridCells.Fixed(3), modifier = Modifier.height(320.dp)) {
                // One cell per palette index, labelled with the index number rather than the name;
                // the current index is shown in the primary colour.
                items(Palettes.NAMES.indices.toList()) { idx ->
                    Box(
                        modifier = Modifier
                            .padding(4.dp)
                            .fillMaxWidth()
                            .clickable { onSelect(idx) }
                    ) {
                        Text(
                            text = idx.toString(),
                            fontSize = 11.sp,
                            color = if (idx == current)
                                MaterialTheme.colorScheme.primary
                            else MaterialTheme.colorScheme.onSurface
                        )
                    }
                }
            }
        }
    )
}

/* SurfaceView 承载 LiveRenderer，尺寸变化时回写到 vm */
@Composable
private fun AndroidSurface(vm: LiveViewModel) {
    // The factory runs when the AndroidView is created, making one SurfaceView and attaching a
    // LiveRenderer to it. onSizeChanged then writes the view size into uiViewW and uiViewH.
    AndroidView(
        factory = { ctx ->
            SurfaceView(ctx).also { sv ->
                LiveRenderer(sv, vm).also { it.attach() }
            }
        },
        modifier = Modifier
            .fillMaxSize()
            .onSizeChanged {
                vm.uiViewW = it.width
                vm.uiViewH = it.height
            }
    )
}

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
    // Remembered, so one engine is created each time the overlay enters composition, using the
    // application context.
    val engine = remember { PipCameraEngine(context.applicationContext) }
    // Reports the engine to LiveScreen once, so ON_STOP can release it.
    LaunchedEffect(Unit) { onEngine(engine) }
    // Releases the camera when the overlay leaves composition, for example when PiP is toggled
    // off.
    DisposableEffect(engine) { onDispose { engine.release() } }

    // The size index is clamped into the table. Height is 3/4 of width with integer division, so
    // 160 dp gives 120 dp.
    val widthDp = LiveViewModel.PIP_WIDTHS_DP[state.pipSizeIndex.coerceIn(0, LiveViewModel.PIP_WIDTHS_DP.lastIndex)]
    val heightDp = widthDp * 3 / 4
    // The overlay is kept between the top and bottom UI bars.
    val top = vm.uiTopPx.toFloat()
    // Kept at least one pixel below top, so the ranges stay positive even before the viewport is
    // measured at zero size.
    val bottom = (viewport.height - vm.uiBottomPx).toFloat().coerceAtLeast(top + 1f)
    // Horizontal travel in px: a 1080 px viewport and a 160 dp box at density 3 give 1080 − 480 =
    // 600.
    val maxPx = (viewport.width - widthDp * density.density).coerceAtLeast(1f)
    val maxPy = (bottom - top - heightDp * density.density).coerceAtLeast(1f)
    // Subtracted from the travel so pipXf = 1 leaves a gap at the right; 600 px minus a 16 dp
    // margin at density 3 (48 px) gives x from 0 to 552.
    val marginPx = LiveViewModel.PIP_RIGHT_MARGIN_DP * density.density
    val xPx = vm.state.value.pipXf * (maxPx - marginPx)
    // pipYf 0 puts the box just under the top bar, and 1 puts its bottom edge at the bottom limit.
    val yPx = top + vm.state.value.pipYf * maxPy

    Box(
        modifier = Modifier
            .offset((xPx / density.density).dp, (yPx / density.density).dp)
            .size(widthDp.dp, heightDp.dp)
            .border(2.dp, Color.White, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
            .pointerInput(state.pipSizeIndex) {
                // Pixel deltas are divided by the travel to become fraction changes, then clamped
                // to 0..1; a 55.2 px drag over 552 px adds 0.1. The key on pipSizeIndex restarts
                // the detector so it captures the travel for the new size.
                detectDragGestures { change, drag ->
                    change.consume()
                    val s = vm.state.value
                    val nx = (s.pipXf + drag.x / (maxPx - marginPx).coerceAtLeast(1f)).coerceIn(0f, 1f)
                    val ny = (s.pipYf + drag.y / maxPy).coerceIn(0f, 1f)
                    vm.setPipPos(nx, ny)
                }
            }
            // Single tap cycles the size; double tap toggles the overlay.
            .pointerInput(state.pipSizeIndex) {
                // Because onDoubleTap is set, a single tap fires only after the double-tap timeout
                // passes, so a double tap toggles PiP without first cycling the size.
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
