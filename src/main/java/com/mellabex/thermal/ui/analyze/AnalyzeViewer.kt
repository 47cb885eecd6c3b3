/*
 * AnalyzeViewer shows one gallery photo for analysis. It reads the photo's bytes into an
 * AnalyzeViewModel and shows the rendered bitmap, which the user can pinch to zoom and drag to
 * pan. Taps add or remove temperature probes. A single imageRect calculation places the bitmap for
 * both drawing and tap hit-testing, so markers and taps use the same geometry. Probe and max/min
 * positions are in sensor coordinates: sensorToDisplay turns them into fractions, and those
 * fractions are scaled into that rectangle. The note text lives in local state: it is read from
 * the photo, edited in NoteEditor, and passed to saveNote and saveAsNew.
 */
package com.mellabex.thermal.ui.analyze

import android.app.Application
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.mellabex.thermal.core.Palettes
import com.mellabex.thermal.media.MarkerPainter
import com.mellabex.thermal.media.PhotoSaver
import com.mellabex.thermal.ui.UiInsets
import com.mellabex.thermal.ui.gallery.GalleryViewModel
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/** AnalyzeViewer - 照片后期分析：测温点、温度统计、备注与另存。 */
@Composable
fun AnalyzeViewer(
    item: GalleryViewModel.Item,
    galleryVm: GalleryViewModel,
    onClose: () -> Unit = {},
    density: Float = 2f,
) {
    val context = LocalContext.current
    // The view model is rebuilt only when the item name changes. If opening or reading the stream
    // fails, or the stream is null, an empty byte array is passed, so construction still goes
    // ahead.
    val vm: AnalyzeViewModel = remember(item.name) {
        val bytes = runCatching { context.contentResolver.openInputStream(item.uri)?.use { it.readBytes() } }
            .getOrNull() ?: ByteArray(0)
        AnalyzeViewModel(context.applicationContext as Application, bytes, item.uri)
    }
    val render by vm.render.collectAsState()
    val paletteIdx by vm.paletteIndex.collectAsState()
    // 画面缩放/平移状态
    var zoom by remember { mutableStateOf(1f) }
    var pan by remember { mutableStateOf(Offset.Zero) }
    // Seeded from each photo's embedded note. Later edits live here and are what saveAsNew
    // writes.
    var note by remember(vm) { mutableStateOf(vm.decodeNote() ?: "") }
    var showNote by remember { mutableStateOf(false) }
    var showPalette by remember { mutableStateOf(false) }
    var toast by remember { mutableStateOf<String?>(null) }

    // Loading starts once for each view model instance and runs again only when a new instance
    // replaces it.
    LaunchedEffect(vm) { vm.load() }
    // Always enabled, so system back closes the viewer instead of going past it.
    BackHandler(enabled = true) { onClose() }

    // UiInsets.navPx is treated as pixels and converted to dp, so the bottom padding keeps the
    // info panel clear of the navigation bar.
    val navPad = with(LocalDensity.current) { UiInsets.navPx.toDp() }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF101014)).padding(bottom = navPad),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // 标题栏：返回 | 文件名 | 调色板 | 编辑备注 | 另存为新照片
        Row(Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 2.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onClose) { Text("< 返回") }
            Text(
                item.name.removePrefix("MAG160C_").removeSuffix(".jpg"),
                Modifier.weight(1f), color = Color.White, maxLines = 1, style = MaterialTheme.typography.labelLarge,
            )
            TextButton(onClick = { showPalette = true }) { Text(Palettes.NAMES[paletteIdx]) }
            TextButton(onClick = { showNote = true }) { Text("编辑备注") }
            // Saves using the current in-memory note and the density parameter. The gallery is
            // refreshed only on success, so the new photo appears in the list.
            TextButton(onClick = {
                vm.saveAsNew(context, note, density) { ok ->
                    toast = if (ok) "已保存为新照片" else "保存失败"
                    if (ok) galleryVm.refresh()
                }
            }) { Text("另存为新照片") }
        }
        HorizontalDivider(color = Color(0x33FFFFFF))

        // The render state is copied into a local val so the null check smart-casts it for the
        // else branch.
        val bmp = render
        // 图像区（弹性）
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
            if (bmp == null) {
                // 尚无渲染结果：区分载入中与无温度数据
                Text(if (vm.hasTemperatureData) "载入中…" else "无温度数据（旧照片）", color = Color.Gray)
            } else {
                val img = bmp.asImageBitmap()
                // 双指缩放/平移；点按添加或删除测温点
                Canvas(Modifier.fillMaxSize()
                    .pointerInput(Unit) {
                        // Each gesture multiplies the zoom and clamps it to 1..6, and adds the pan
                        // with no bounds. When zoom falls back to about 1, both are reset so the
                        // image re-centres. For example, zoom 1.2 with a pinch factor of 0.8 gives
                        // 0.96, which clamps to 1 and triggers the reset.
                        detectTransformGestures { _, g, gz, _ ->
                            zoom = (zoom * gz).coerceIn(1f, 6f)
                            pan += g
                            if (zoom <= 1.01f) { zoom = 1f; pan = Offset.Zero }
                        }
                    }
                    .pointerInput(Unit) { detectTapGestures { p -> vm.toggleProbeAt(p, imageRect(currentSize(), zoom, pan, bmp)) } }) {
                    // The same imageRect call is used by the tap handler, which reads zoom and pan
                    // at tap time, so a tap lands on the pixel that was drawn there.
                    val dst = imageRect(size, zoom, pan, bmp)    // 含 zoom/pan 的显示矩形
                    drawImage(img, dstOffset = IntOffset(dst.left.toInt(), dst.top.toInt()),
                        dstSize = IntSize(dst.width.toInt(), dst.height.toInt()))
                    // 测温点标记 + 最高/最低温标记，映射到当前显示矩形
                    val marks = probeMarks(vm.probes, dst, vm.photoMirror, vm.photoRotDeg).toMutableList()
                    // Probes are drawn whenever they exist, but MAX/MIN marks need temperature
                    // data.
                    if (vm.hasTemperatureData) {     // 仅有温度数据时标最高/最低温
                        // sensorMark returns null for a negative position, a row outside the
                        // 120-row area, or a null temperature, so only valid extremes are added.
                        sensorMark(vm.maxPos, dst, vm.photoMirror, vm.photoRotDeg, "MAX", vm.maxTempC)?.let { marks += it }
                        sensorMark(vm.minPos, dst, vm.photoMirror, vm.photoRotDeg, "MIN", vm.minTempC)?.let { marks += it }
                    }
                    if (marks.isNotEmpty())
                        // The last argument scales marker size with the displayed image. For
                        // example, a 640x480 display rectangle gives 640/320 = 2.
                        MarkerPainter.draw(drawContext.canvas.nativeCanvas, marks, size.width, size.height,
                            max(dst.width, dst.height) / 320f)   // k 随显示尺寸缩放
                }
            }
        }

        // 信息面板（温度统计 + 测温点列表），位于图像下方
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(topStart = 12.dp, topEnd = 12.dp), color = Color(0xFF1B1B20)) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                    // Stat shows "--" for any temperature the view model reports as null.
                    Stat("最高", vm.maxTempC); Stat("最低", vm.minTempC); Stat("中心", vm.centerTempC)
                }
                HorizontalDivider(modifier = Modifier.padding(vertical = 6.dp), color = Color(0x33FFFFFF))
                // Scrolls horizontally because the probe list grows by one entry per probe and can
                // be wider than the screen.
                Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), verticalAlignment = Alignment.CenterVertically) {
                    Text("测温点 ${vm.probes.size}", color = Color.White, style = MaterialTheme.typography.labelMedium)
                    Text(if (vm.hasTemperatureData) "　点击图像添加/删除" else "　无温度数据，无法测温", color = Color.Gray, style = MaterialTheme.typography.labelSmall)
                    // Locale.US keeps a dot as the decimal separator, whatever the device
                    // language.
                    vm.probes.forEach { p ->
                        Text("　${p.label} ${"%.1f℃".format(Locale.US, p.tempC)}",
                            color = Color(0xFFFFD54F), style = MaterialTheme.typography.labelMedium)
                    }
                }
                toast?.let { t ->
                    Text(t, Modifier.padding(top = 4.dp), color = Color(0xFF80FF80), style = MaterialTheme.typography.labelSmall)
                    // Keyed on the message text, so a different message restarts the 1800 ms timer
                    // before the toast is cleared.
                    LaunchedEffect(t) { kotlinx.coroutines.delay(1800); toast = null }
                }
            }
        }
    }

    // The local note is updated before the save callback arrives, and the dialog closes at once.
    // If the write fails, the edit stays in memory and only the failure toast reports it.
    if (showNote) NoteEditor(
        note,
        onSave = {
            note = it
            vm.saveNote(it) { ok -> toast = if (ok) "备注已保存" else "备注保存失败" }
            showNote = false
        },
        onDismiss = { showNote = false },
    )
    // This dialog only lists the palette names and has a single close button.
    if (showPalette) AlertDialog(
        onDismissRequest = { showPalette = false },
        confirmButton = { TextButton(onClick = { showPalette = false }) { Text("关闭") } },
        title = { Text("调色板") },
        text = { Text(Palettes.NAMES.joinToString("、")) },
    )
}

/**
 * Shows a label above a value formatted to one decimal place with ℃, or "--" when the value is
 * null.
 */
@Composable
private fun Stat(label: String, value: Float?) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Text(label, color = Color.Gray, style = MaterialTheme.typography.labelSmall)
        // For example, 36.46 formats as "36.5℃".
        Text(value?.let { "%.1f℃".format(Locale.US, it) } ?: "--", color = Color.White, style = MaterialTheme.typography.titleMedium)
    }
}

/** 图像在画布的显示矩形：按图像原始宽高比适配画布，再乘 zoom 并加 pan。
 *  一处定义供「绘制」（drawImage）与「点按命中」（toggleProbeAt）共用。 */
private fun imageRect(size: Size, zoom: Float, pan: Offset, bmp: Bitmap): Rect {
    // The fit scale is the smaller of the two canvas/bitmap ratios, so the whole bitmap fits
    // before zoom is applied. For example, a 1080x1200 canvas and a 400x300 bitmap give min(2.7,
    // 4) = 2.7; at zoom 2 this becomes 5.4, producing a 2160x1620 rectangle.
    val s = min(size.width / bmp.width, size.height / bmp.height) * zoom
    val w = bmp.width * s; val h = bmp.height * s
    // The rectangle is centred and then shifted by pan. With the numbers above, left = (1080 -
    // 2160) / 2 = -540 plus pan.x, so a zoomed image can extend past the canvas edges.
    val l = (size.width - w) / 2f + pan.x; val t = (size.height - h) / 2f + pan.y
    return Rect(l, t, l + w, t + h)
}

/** 测温点（传感器坐标）→ 显示成像坐标，再映射到显示矩形。 */
private fun probeMarks(probes: List<AnalyzeViewModel.Probe>, rect: Rect,
                       mirror: PhotoSaver.Mirror,
                       rotDeg: Int): List<MarkerPainter.Mark> = probes.map { p ->
    val (u, v) = sensorToDisplay(p.x, p.y, mirror, rotDeg)
    // u and v are fractions of the display rectangle, so markers follow the current zoom and pan.
    MarkerPainter.Mark(rect.left + rect.width * u, rect.top + rect.height * v, p.label, p.tempC)
}

/** 最高/最低温标记位置（传感器坐标 pos=y*160+x、测量区外不标；温度 null 不标）。 */
private fun sensorMark(pos: Int, rect: Rect, mirror: PhotoSaver.Mirror,
                       rotDeg: Int, label: String, tempC: Float?): MarkerPainter.Mark? {
    if (pos < 0 || tempC == null) return null
    // The position packs rows of 160 cells: pos = y*160 + x. For example, 1925 gives x = 5 and y =
    // 12, while 19205 gives y = 120 and is rejected by the next check.
    val sx = pos % 160; val sy = pos / 160
    if (sy >= 120) return null
    val (u, v) = sensorToDisplay(sx, sy, mirror, rotDeg)
    return MarkerPainter.Mark(rect.left + rect.width * u, rect.top + rect.height * v, label, tempC, -1)
}

/** 传感器坐标 → 显示成像归一化坐标（u,v），由 PhotoSaver.sensorToPhoto 计算。 */
private fun sensorToDisplay(sx: Int, sy: Int, mirror: PhotoSaver.Mirror,
                            rotDeg: Int): Pair<Float, Float> {
    // Passing 1 and 1 as the output size makes the result the normalized u,v that callers scale by
    // the rectangle size.
    val o = PhotoSaver.sensorToPhoto(sx, sy, mirror, rotDeg, 1, 1)
    return Pair(o[0], o[1])
}

/** PointerInputScope.size 为 IntSize；转成 Size 供命中计算（与绘制尺寸一致）。 */
private fun PointerInputScope.currentSize(): Size = Size(size.width.toFloat(), size.height.toFloat())

@Composable
private fun NoteEditor(initial: String, onSave: (String) -> Unit, onDismiss: () -> Unit) {
    // Not keyed, but the editor leaves composition when the dialog closes, so each opening is
    // seeded from the current note.
    var t by remember { mutableStateOf(initial) }
    // Save hands the edited text to the caller. Cancel or dismissing outside the dialog discards
    // it.
    AlertDialog(onDismissRequest = onDismiss, confirmButton = { TextButton(onClick = { onSave(t) }) { Text("保存") } },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text("备注") },
        text = { OutlinedTextField(t, { t = it }) })
}
