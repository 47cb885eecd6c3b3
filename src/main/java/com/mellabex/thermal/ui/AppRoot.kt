/*
 * Composes the app's single screen: a full-screen Box in which one `when` chain picks exactly one
 * main screen, with the bottom navigation bar and an optional notice drawn on top of it. The chain
 * checks its cases in a fixed priority order: remote viewer, remote client list, photo viewer,
 * analyze viewer, and only then the selected tab. All of that choice rests on local state (tab,
 * remote host and port, list flag, open items, notice), which the screens change through the
 * callbacks passed to them. `DeviceOrientation` runs only while this composable is in composition,
 * and its angle counter-rotates the bar items.
 */
package com.mellabex.thermal.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.mellabex.thermal.R
import com.mellabex.thermal.ui.analyze.AnalyzeScreen
import com.mellabex.thermal.ui.analyze.AnalyzeViewer
import com.mellabex.thermal.ui.gallery.GalleryScreen
import com.mellabex.thermal.ui.gallery.GalleryViewModel
import com.mellabex.thermal.ui.gallery.GalleryViewModel.Item
import com.mellabex.thermal.ui.gallery.PhotoViewerScreen
import com.mellabex.thermal.ui.live.LiveScreen
import com.mellabex.thermal.ui.live.LiveViewModel
import com.mellabex.thermal.ui.remote.RemoteClientListScreen
import com.mellabex.thermal.ui.remote.RemoteViewerScreen
import com.mellabex.thermal.ui.settings.SettingsScreen

/** App root: draws the main content, the bottom bar on top of it, and an
 * optional transient notice anchored at the bottom. */
@Composable
fun AppRoot() {
    // Index into TABS: 0 is live, 1 is gallery, 2 is analyze, and any other value falls to the
    // settings branch; rememberSaveable keeps it across activity recreation.
    var tab by rememberSaveable { mutableStateOf(0) }

    // bottom icon/label rotation angle from the device orientation
    val phi by DeviceOrientation.deg.collectAsState()

    val ctx = LocalContext.current
    // Held here so LiveScreen and SettingsScreen's remote-host toggle act on the same view model
    // instance.
    val liveVm: LiveViewModel = viewModel()

    /* ---------------------------------------------------------------- state */
    var showRemoteList by rememberSaveable { mutableStateOf(false) }
    // A non-null host is what selects the remote viewer, which outranks every other screen;
    // remotePort only matters while the host is set and is reset to 0 with it.
    var remoteHost by rememberSaveable { mutableStateOf<String?>(null) }
    var remotePort by rememberSaveable { mutableStateOf(0) }
    // Plain remember, unlike the saveable state above, so a shown notice is dropped on recreation.
    var notice by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so start runs once on entering composition and stop runs once on leaving,
    // keeping the two calls paired.
    DisposableEffect(Unit) {
        DeviceOrientation.start(ctx)
        onDispose { DeviceOrientation.stop() }
    }

    // Also plain remember: an open photo or analyze viewer is lost on recreation and the selected
    // tab shows instead.
    var viewerItem by remember { mutableStateOf<Item?>(null) }
    var analyzeItem by remember { mutableStateOf<Item?>(null) }
    // One instance shared by the gallery and analyze lists and by both item viewers.
    val galleryVm: GalleryViewModel = viewModel()

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        /* --------------------------------------------- main content */
        when {
            // Branch order is priority: if a host is set while viewerItem is also set, the remote
            // viewer shows, and the photo viewer reappears once the host is cleared.
            remoteHost != null -> RemoteViewerScreen(
                remoteHost!!, remotePort
            ) { reason ->
                notice     = reason
                // Clearing the host drops this branch on the next composition, and the reason is
                // kept as the notice.
                remoteHost = null
                remotePort = 0
            }
            // Choosing a host hides the list and sets host and port in one callback, so the next
            // composition goes straight to the remote viewer.
            showRemoteList -> RemoteClientListScreen(
                { showRemoteList = false },
                { host, port -> showRemoteList = false; remoteHost = host; remotePort = port }
            )
            viewerItem != null -> PhotoViewerScreen(viewerItem!!, galleryVm) { viewerItem = null }
            analyzeItem != null -> AnalyzeViewer(
                item = analyzeItem!!,
                galleryVm = galleryVm,
                onClose = { analyzeItem = null },
                density = LocalDensity.current.density
            )
            // The live screen gets no bottom padding and is drawn under the bar; its callback
            // jumps to the gallery tab.
            tab == 0 -> LiveScreen(liveVm) { tab = 1 }
            // The 84.dp bottom padding keeps these tab screens clear of the bar drawn over them.
            tab == 1 -> Column(
                Modifier.fillMaxSize().padding(bottom = 84.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                GalleryScreen(galleryVm) { viewerItem = it }
            }
            tab == 2 -> Column(
                Modifier.fillMaxSize().padding(bottom = 84.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                AnalyzeScreen(galleryVm) { analyzeItem = it }
            }
            else -> Column(
                Modifier.fillMaxSize().padding(bottom = 84.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                // hostRunning is a plain call evaluated when this branch composes, not a collected
                // state.
                SettingsScreen(
                    onShowHosts = { showRemoteList = true },
                    hostRunning = liveVm.isRemoteHostRunning(),
                    onToggleRemote = { enabled -> liveVm.setRemoteHostEnabled(enabled) }
                )
            }
        }

        /* --------------------------------------------- bottom bar */
        Surface(
            color = MaterialTheme.colorScheme.surface,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .onSizeChanged { UiInsets.navPx = it.height }
        ) {
            // The enclosing Surface writes its measured pixel height to UiInsets.navPx on each
            // size change.
            NavigationBar(modifier = Modifier.fillMaxWidth()) {
                // Each item is rotated by -phi degrees, e.g. phi 90 gives rotationZ -90. A tap
                // clears the remote state but not viewerItem or analyzeItem, so an open viewer
                // still wins over the chosen tab.
                TABS.forEachIndexed { i, tabItem ->        // icons & labels counter‑rotate
                    NavigationBarItem(
                        selected = tab == i,
                        onClick  = {
                            tab = i
                            remoteHost = null
                            showRemoteList = false
                        },
                        icon = {
                            Icon(painterResource(tabItem.icon), contentDescription = null)
                        },
                        label = { Text(tabItem.label) },
                        modifier = Modifier.graphicsLayer { rotationZ = -phi.toFloat() }
                    )
                }
            }
        }

        // Drawn after the bar so it sits above it at the same bottom anchor; it stays until × is
        // tapped or a later remote disconnect replaces the message.
        notice?.let { msg ->
            Surface(
                color = MaterialTheme.colorScheme.inverseSurface,
                modifier = Modifier
                    .align(Alignment.BottomCenter)     // anchor to bottom
                    .padding(16.dp)
            ) {
                Row(
                    Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text  = msg,
                        color = MaterialTheme.colorScheme.inverseOnSurface
                    )
                    TextButton(
                        onClick = { notice = null },
                        content = { Text("×") }
                    )
                }
            }
        }

    }
}

/**
 * List order defines the tab indices used by `tab`, so reordering entries changes which screen
 * each index shows.
 */
private val TABS = listOf(
    Tab("实时",  R.drawable.ic_ffc),
    Tab("相册",  R.drawable.ic_gallery),
    Tab("分析",  R.drawable.ic_analysis),
    Tab("设置",  R.drawable.ic_settings)
)
