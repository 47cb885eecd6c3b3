/*
 * Shows a three-column grid of gallery photos that pass MdtProbe.isMeasurable and passes the
 * tapped one to onOpen. On first entry it checks the media-read permission, then either refreshes
 * the GalleryViewModel at once or asks for the permission and refreshes after the answer. Each
 * change to the view model's items flow reruns a filter that rebuilds the local analyzed list.
 * Each grid cell loads its own thumbnail through vm.thumbnail into state held by that cell.
 */
package com.mellabex.thermal.ui.analyze

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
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
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.mellabex.thermal.media.MdtProbe
import com.mellabex.thermal.ui.gallery.GalleryViewModel

/**
 * 离线分析页。只列出可测温的照片，点击后交给 onOpen 打开。
 */
@Composable
fun AnalyzeScreen(vm: GalleryViewModel, onOpen: (GalleryViewModel.Item) -> Unit) {
    val items by vm.items.collectAsState()
    val context = LocalContext.current
    // Local UI state, not held by the view model. It starts empty, so the empty-state message
    // shows until the first filter pass assigns a result.
    var analyzed by remember { mutableStateOf<List<GalleryViewModel.Item>>(emptyList()) }

    // From API 33, reading images needs READ_MEDIA_IMAGES, while older versions use
    // READ_EXTERNAL_STORAGE.
    val perm = if (Build.VERSION.SDK_INT >= 33) Manifest.permission.READ_MEDIA_IMAGES
               else Manifest.permission.READ_EXTERNAL_STORAGE
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        // The result flag is ignored, so refresh runs whether the permission was granted or
        // denied.
        vm.refresh()
    }

    // Keyed on Unit, so the permission check runs once when the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) {
        if (ContextCompat.checkSelfPermission(context, perm)
            == PackageManager.PERMISSION_GRANTED) vm.refresh()
        else launcher.launch(perm)
    }

    // Filter to measurable items; re-runs whenever the item list changes.
    LaunchedEffect(items) {
        // The header count and the grid both read this list, so they only ever reflect items that
        // passed the probe.
        analyzed = items.filter { MdtProbe.isMeasurable(context, it.uri) }
    }

    Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth().padding(8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
            // Counts filtered items only, e.g. ten photos with four measurable shows 4.
            Text("离线分析 (${analyzed.size})", style = MaterialTheme.typography.titleMedium)
            Button(onClick = { vm.refresh() }) { Text("刷新") }
        }
        Text("选择一张照片进入分析：查看测温点、点击图像增删测温点、保存为新照片。",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall)

        // Covers three cases: no photos at all, no measurable photos, and the time before the
        // first filter pass finishes.
        if (analyzed.isEmpty()) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("暂无可分析的照片\n（需要先在实时页拍照）",
                    color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.padding(top = 4.dp),
            ) {
                items(analyzed.size) { idx ->
                    val item = analyzed[idx]
                    val name = item.name
                    // Keyed on name, so if the list changes and a different photo lands at this
                    // index, the bitmap resets to null instead of showing the previous photo.
                    val bmp = remember(name) { mutableStateOf<Bitmap?>(null) }
                    LaunchedEffect(name) {
                        // The callback writes into this cell's state. Until it fires, the cell
                        // shows only its background and label.
                        vm.thumbnail(item) { bmp.value = it }
                    }
                    Box(
                        modifier = Modifier.aspectRatio(0.75f).padding(1.dp)
                            .background(MaterialTheme.colorScheme.surfaceVariant)
                            .clickable { onOpen(item) },
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A null bitmap draws no image, leaving the placeholder background
                        // visible.
                        bmp.value?.let { b ->
                            Image(
                                bitmap = b.asImageBitmap(),
                                contentDescription = item.name,
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                            )
                        }
                        // Each affix is removed only if present, e.g. "MAG160C_0012.jpg" becomes
                        // "0012" and other names are unchanged. The label sits on translucent
                        // black so the white text stays readable over the image.
                        Text(item.name.removePrefix("MAG160C_").removeSuffix(".jpg"),
                            modifier = Modifier.align(Alignment.BottomStart).padding(3.dp)
                                .background(Color(0x99000000)),
                            color = Color.White,
                            style = MaterialTheme.typography.labelSmall)
                    }
                }
            }
        }
    }
}
