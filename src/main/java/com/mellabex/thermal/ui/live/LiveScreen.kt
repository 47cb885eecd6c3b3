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
import com.mellabex.thermal.ui.DeviceOrientation
import com.mellabex.thermal.ui.UiInsets
import com.mellabex.thermal.ui.settings.ImageOrientationSettings
import kotlinx.coroutines.delay

// Statuses shown as a short-lived toast above the shutter row
private val LIVE_ACTION_STATUSES = setOf("saved", "save_fail", "rec_done", "rec_fail", "rec_save_fail")

@Composable
fun LiveScreen(
    vm: LiveViewModel = androidx.lifecycle.viewmodel.compose.viewModel(),
    onOpenGallery: () -> Unit = {}
) {
    val state by vm.state.collectAsState()
    val context = androidx.compose.ui.platform.LocalContext.current
    val phi by DeviceOrientation.deg.collectAsState()
    val density = androidx.compose.ui.platform.LocalDensity.current.density
    var showPalette by remember { mutableStateOf(false) }
    // Seeded from UiInsets.navPx; the poll in the first effect refreshes it.
    var navPx by remember { mutableStateOf(UiInsets.navPx) }
    var shutterPx by remember { mutableStateOf(0) }
    var pipEngine by remember { mutableStateOf<PipCameraEngine?>(null) }
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }

    // Toggles only on grant; after a denial PiP stays off and the denial is only logged.
    val openPipCam = androidx.activity.compose.rememberLauncherForActivityResult(
        androidx.activity.result.contract.ActivityResultContracts.RequestPermission()
    ) { ok ->
        if (ok) vm.togglePip()
        else com.mellabex.thermal.media.DebugLog.log("pip", "camera permission denied by user")
    }

    // Keyed on Unit, so this runs once while the screen stays composed. The bottom reserve sent
    // here still has shutterPx at 0; the shutter row's size callback and the 400 ms inset poll
    // correct it. The endless poll stops only when this effect leaves composition.
    LaunchedEffect(Unit) {
        vm.connect()
        vm.setUiBottomPx(navPx + shutterPx)
        ImageOrientationSettings.publishFrom(context)
        vm.startTemperatureLoop()
        // 네비 인셋 폴링
        while (true) { delay(400); navPx = UiInsets.navPx; vm.setUiBottomPx(navPx + shutterPx) }
    }

    // settings is the delegated state of ImageOrientationSettings.state — use delegate, no .value.
    val settings by ImageOrientationSettings.state.collectAsState()
    // Runs again for every new settings value and pushes each field to the view model.
    LaunchedEffect(settings) {
        vm.setUserRotateDeg(settings.rotateDeg)
        vm.setFlipH(settings.flipH)
        vm.setFlipV(settings.flipV)
        vm.setTraceMode(settings.traceMode)
        vm.applyEnhanceLevel(settings.enhanceLevel)
        // Only re-apply the palette when it differs from the one currently in use.
        if (vm.state.value.paletteIndex != settings.paletteIndex) {
            vm.setPalette(settings.paletteIndex)
        }
    }

    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // pipEngine is null until PipOverlay reports an engine, and the safe call then makes stop a
    // no-op. ON_STOP does not clear it, so the engine can be stopped again on dispose.
    androidx.compose.runtime.DisposableEffect(lifecycleOwner) {
        // Stop the PiP camera when the screen leaves the foreground
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) pipEngine?.stop()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            pipEngine?.stop()
        }
    }

    Box(
        Modifier
            .fillMaxSize()
            .onSizeChanged { viewportSize = it }
    ) {
        // Later children of this Box draw on top and get touches first, so the tool bar and
        // shutter row take their taps before the full-screen tap layer below them.
        AndroidSurface(vm)
        // Full-screen tap layer; taps are passed on in view coordinates
        Box(
            Modifier
                .fillMaxSize()
                .pointerInput(Unit) {
                    // size is read when each tap arrives, so with key Unit the detector never
                    // restarts but still reports the current view size with each tap.
                    detectTapGestures { offset ->
                        vm.tapImage(offset.x, offset.y, size.width, size.height)
                    }
                }
        )

        if (!state.connected || state.status == "no_stream_data") {
            // rotationZ = -phi counter-rotates the drawing against the device angle. graphicsLayer
            // leaves layout bounds unrotated, so alignment and padding stay in screen axes.
            Text(statusText(state), modifier = Modifier.align(Alignment.Center).graphicsLayer { rotationZ = -phi.toFloat() }.padding(16.dp))
        }

        if (state.connected && state.status in LIVE_ACTION_STATUSES) {
            // navPx / density turns pixels into dp. For example, 126 px at density 3.0 is 42 dp,
            // and 96 dp more sets the toast above the shutter row.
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
                // Keyed on status, so a new toast status restarts the 2.5 s timer. Leaving this
                // branch cancels the timer.
                delay(2500)
                vm.clearTransientStatus()
            }
        }

        // Top tool bar
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .onSizeChanged { vm.setUiTopPx(it.height) }
                .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top)),
            color = MaterialTheme.colorScheme.surfaceVariant
        ) {
            // The Surface above measures its height outside windowInsetsPadding, so setUiTopPx
            // gets the bar height plus the top inset.
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    Column(
                        Modifier.clickable { vm.triggerFfc() }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Icon(painterResource(R.drawable.ic_ffc), contentDescription = "FFC 快门校正")
                        Text("FFC", style = MaterialTheme.typography.labelSmall)
                    }
                }
                // Reads the view model's current zoom at click time. For example, 4 % 4 + 1 = 1
                // and 2 % 4 + 1 = 3.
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
                    Column(
                        Modifier.clickable { vm.toggleMaxTrace() }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        val tracing = state.traceMode != LiveViewModel.TraceMode.NONE
                        Icon(
                            painterResource(R.drawable.ic_target),
                            contentDescription = "追踪",
                            tint = if (tracing) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
                        )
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
                        // paletteIndex must be a valid index into Palettes.NAMES, or this lookup
                        // throws.
                        Text(Palettes.NAMES[state.paletteIndex], style = MaterialTheme.typography.labelSmall)
                    }
                }
                Box(
                    Modifier.weight(1f).graphicsLayer { rotationZ = -phi.toFloat() },
                    contentAlignment = Alignment.Center
                ) {
                    // Turning PiP on needs the camera permission
                    Column(
                        Modifier.clickable {
                            // Turning PiP off never asks for permission. Turning it on toggles at
                            // once when the camera permission is already granted, and otherwise
                            // goes through the launcher.
                            if (state.pipOn || ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                                vm.togglePip()
                            } else {
                                openPipCam.launch(Manifest.permission.CAMERA)
                            }
                        }.padding(4.dp),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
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

        if (state.pipOn) {
            // The overlay hands back its camera engine so the lifecycle observer above can stop
            // it.
            PipOverlay(state, vm, viewportSize) { pipEngine = it }
        }

        // Bottom shutter row, lifted above the navigation bar
        val recording = state.status == "recording"
        // offset moves the row up without changing its measured size, so onSizeChanged reports the
        // row's own height, including its 6 dp top and bottom padding, not the navigation bar.
        Row(
            Modifier
                .align(Alignment.BottomCenter)
                .offset(y = -(navPx / density).dp)
                .onSizeChanged {
                    // Bottom reserve = navigation bar + shutter row. For example, 126 px + 180 px
                    // gives 306 px.
                    shutterPx = it.height
                    vm.setUiBottomPx(navPx + shutterPx)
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
                // Modifier order matters: the border covers the full 60 dp, the 5 dp padding
                // insets the white disc to 60 - 2×5 = 50 dp, and clickable comes after the
                // padding, so only that inner disc responds.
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

    // Picking a palette applies it and closes the dialog; dismissing only closes it.
    if (showPalette) {
        PaletteDialog(
            state.paletteIndex,
            { vm.setPalette(it); showPalette = false },
            { showPalette = false }
        )
    }
}
