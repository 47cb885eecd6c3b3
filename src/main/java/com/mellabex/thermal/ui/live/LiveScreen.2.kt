package com.mellabex.thermal.ui.live

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.IntSize
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mellabex.thermal.ui.settings.ImageOrientationSettings

@Composable
fun LiveScreen() {
    val vm: LiveViewModel = viewModel()
    val state by vm.state.collectAsState()
    val phi by vm.phi.collectAsState()
    val settings: ImageOrientationSettings.State by vm.imgSettings.collectAsState()
    var showPalette by remember { mutableStateOf(false) }
    var navPx by remember { mutableStateOf(0) }
    var shutterPx by remember { mutableStateOf(0) }
    var pipEngine by remember { mutableStateOf<PipCameraEngine?>(null) }
    var viewportSize by remember { mutableStateOf(IntSize.Zero) }
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val cameraPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        if (granted) vm.togglePip()
    }
    // Release the PiP camera when the screen is stopped.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP) {
                pipEngine?.release()
                // Clearing the reference means no later call reaches the released engine.
                pipEngine = null
            }
        }
        lifecycleOwner.lifecycle.addObserver(obs)
        // Removing the observer on dispose or owner change stops a stale observer from releasing
        // the engine.
        onDispose { lifecycleOwner.lifecycle.removeObserver(obs) }
    }
    // Turning PiP off needs no permission check; turning it on toggles at once only if CAMERA is
    // already granted, otherwise the launcher asks and toggles only on grant.
    fun togglePipOrRequestPermission() {
        if (state.pipOn) {
            vm.togglePip()
        } else {
            val ok = ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
            if (ok) vm.togglePip()
            else cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }
    fun onShutterSizeChanged(size: IntSize) {
        shutterPx = size.height
        // The bottom inset is the sum of both heights, so each size change resends the total; for
        // example, nav 48 px plus shutter 120 px sends 168.
        vm.setUiBottomPx(navPx + shutterPx)
    }
}
