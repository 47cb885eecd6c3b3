/*
 * Shows one gallery photo full-screen on black, with a loading label until the view model delivers
 * its full-size bitmap. Pinch and drag gestures update a scale and offset that a graphics layer
 * applies to the image, and double-tap switches between 2x zoom and the reset view. The top bar's
 * delete button only raises a flag, which opens a confirmation dialog that performs the delete and
 * then closes the viewer. Both the back button and the system back gesture call onClose.
 */
package com.mellabex.thermal.ui.gallery

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun PhotoViewerScreen(
    item: GalleryViewModel.Item,
    vm: GalleryViewModel,
    onClose: () -> Unit
) {
    val ctx = LocalContext.current
    // Keyed on item.name, so showing a different photo drops the old bitmap and brings back the
    // loading text until the new one arrives.
    var bmp by remember(item.name) { mutableStateOf<Bitmap?>(null) }
    // Scale and offset are not keyed on the item, so they keep their values if this composable is
    // reused for another photo.
    var scale by remember { mutableStateOf(1f) }
    var off by remember { mutableStateOf(Offset.Zero) }
    var confirmDelete by remember { mutableStateOf(false) }

    // Restarts when item.name changes. The callback writes into bmp, which triggers recomposition
    // with the image.
    LaunchedEffect(item.name) {
        vm.fullImage(item) { b -> bmp = b }
    }

    // Always enabled, so back closes the viewer instead of being handled further up.
    BackHandler(true) { onClose() }

    Box(Modifier.fillMaxSize().background(Color.Black)) {
        // A local copy lets the null check smart-cast, which the delegated bmp property does not
        // allow.
        val b = bmp
        if (b != null) {
            Image(
                bitmap = b.asImageBitmap(),
                contentDescription = item.name,
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer(
                        scaleX = scale, scaleY = scale,
                        translationX = off.x, translationY = off.y
                    )
                    .pointerInput(item.name) {
                        // Zoom multiplies the current scale, clamped to 1..8. For example, scale 6
                        // with zoom 1.5 gives 9, which is stored as 8. Pan adds to the translation
                        // without any bound.
                        detectTransformGestures { _, pan, zoom, _ ->
                            scale = (scale * zoom).coerceIn(1f, 8f)
                            off += pan
                        }
                    }
                    .pointerInput(item.name) {
                        // 1.05 counts a scale close to 1 as unzoomed. At 1.03 a double-tap zooms
                        // to 2, and at 1.5 it resets to 1 and clears the offset. Zooming to 2
                        // keeps the current offset.
                        detectTapGestures(
                            onDoubleTap = {
                                if (scale > 1.05f) { scale = 1f; off = Offset.Zero }
                                else scale = 2f
                            }
                        )
                    },
                contentScale = ContentScale.Fit
            )
        } else {
            Text(
                text = "载入中…", color = Color.White,
                modifier = Modifier.align(Alignment.Center)
            )
        }

        // 顶部工具栏
        Surface(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth(),
            color = Color(0x99000000)
        ) {
            Row(
                Modifier.fillMaxWidth().padding(4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically
            ) {
                TextButton(onClick = onClose) { Text("‹ 返回") }
                // Drops the MAG160C_ prefix and .jpg suffix for display. Names without them are
                // shown unchanged.
                Text(
                    text = item.name.removePrefix("MAG160C_").removeSuffix(".jpg"),
                    color = Color.White,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelMedium
                )
                TextButton(onClick = { confirmDelete = true }) { Text("删除", color = Color.White) }
            }
        }

        // 底部提示
        Text(
            "双指缩放 · 拖动平移 · 双击复位",
            color = Color(0x99FFFFFF),
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.align(Alignment.BottomCenter).padding(12.dp)
        )
    }

    // Confirm deletes the item, clears the flag and then closes the viewer. Cancel or dismissing
    // the dialog only clears the flag.
    if (confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            confirmButton = {
                TextButton(onClick = {
                    vm.delete(item)
                    confirmDelete = false
                    onClose()
                }) { Text("删除") }
            },
            dismissButton = {
                TextButton(onClick = { confirmDelete = false }) { Text("取消") }
            },
            title = { Text("删除照片？") },
            text = { Text("删除后无法恢复：${item.name}") }
        )
    }
}
