/*
 * Shows a three-column grid of images from GalleryViewModel under a header with the item count and
 * a refresh button. On first composition it checks the media-read permission and either refreshes
 * at once or asks for it, refreshing after the dialog closes. Each cell asks the view model for a
 * thumbnail through a callback and keeps it in state keyed by the item name. Tapping a cell hands
 * the item to onOpen.
 */
package com.mellabex.thermal.ui.gallery

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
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
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel

@Composable
fun GalleryScreen(vm: GalleryViewModel = viewModel(), onOpen: (GalleryViewModel.Item) -> Unit = {}) {
    // Each new list emitted by vm.items recomposes both the header count and the grid.
    val list by vm.items.collectAsState()
    val ctx = LocalContext.current

    // 权限：Android 13+ 用 READ_MEDIA_IMAGES，旧版 READ_EXTERNAL_STORAGE
    val perm = if (Build.VERSION.SDK_INT >= 33)
        Manifest.permission.READ_MEDIA_IMAGES else Manifest.permission.READ_EXTERNAL_STORAGE
    // The callback ignores the grant result, so refresh runs after the dialog whether or not
    // permission was given.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { _ ->
        vm.refresh()
    }
    // Keyed on Unit, so the check runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        val granted = ContextCompat.checkSelfPermission(ctx, perm) == PackageManager.PERMISSION_GRANTED
        if (granted) vm.refresh() else launcher.launch(perm)
    }

    Column(modifier = Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            androidx.compose.material3.Text("媒体库 (${list.size})", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { vm.refresh() }) { androidx.compose.material3.Text("刷新") }
        }
        LazyVerticalGrid(columns = GridCells.Fixed(3)) {
            // Cells are addressed by index with no stable key, so per-cell state depends on the
            // name keys used below.
            items(list.size) { idx ->
                val item = list[idx]
                val key = item.name
                // Keying on the name resets the bitmap to null when this slot shows a different
                // file, so the old thumbnail is not left in place.
                var bmp by remember(key) { mutableStateOf<android.graphics.Bitmap?>(null) }
                // The effect restarts when the name changes, and the callback writes its result
                // into bmp, which recomposes the cell.
                LaunchedEffect(key) { vm.thumbnail(item) { r -> bmp = r } }
                // An aspect ratio of 0.75 makes each cell 4/3 as tall as its column is wide.
                Box(modifier = Modifier
                    .aspectRatio(0.75f)
                    .padding(1.dp)
                    .background(MaterialTheme.colorScheme.surfaceVariant)
                    .clickable { onOpen(item) }, contentAlignment = Alignment.TopStart) {
                    // Until a bitmap arrives, or if the callback delivers null, the cell shows
                    // only its background and label.
                    if (bmp != null) {
                        Image(bitmap = bmp!!.asImageBitmap(), contentDescription = item.name,
                            modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                    }
                    // For example, "MAG160C_0012.jpg" becomes "0012". A name without the prefix or
                    // suffix keeps that part unchanged.
                    val label = item.name.removePrefix("MAG160C_").removeSuffix(".jpg")
                    androidx.compose.material3.Text(label,
                        modifier = Modifier.align(Alignment.BottomStart).padding(3.dp)
                            .background(Color(0x99000000)),
                        color = Color.White, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
